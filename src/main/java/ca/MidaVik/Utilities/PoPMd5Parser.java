package ca.MidaVik.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Parses space-separated input of the form "jarMd5 jarName md5 name md5 name ...". The first pair
 * sets jarMD5 and the jar name is discarded. Later pairs go into fileNameToMd5, keyed by the md5
 * with the name as the value. The map is static and never cleared, so repeated calls add to it.
 */
public class PoPMd5Parser {
    // the md5 of the version of the source code that the server using
    public static Map<String, String> fileNameToMd5 =  new HashMap<>();

    // the md5 of the version of the jar that is copied to the server
    public static String jarMD5 = "";

    public static void printMD5Content(){
        printJarMD5();
        printMapContent();
    }
    public static void printJarMD5(){
        System.out.println(jarMD5);
    }
    public static void printMapContent(){
        fileNameToMd5.forEach((k,v)->{
            System.out.println(k + ", " + v);
        });
    }

    public static void parseRawMD5(String rawMD5){
        StringBuilder md5 = new StringBuilder();
        StringBuilder file = new StringBuilder();
        boolean readingJarMd5 = true;
        // true while reading an md5, false while reading the file name that follows it
        boolean readingMD5 = true;
        for(int i = 0; i < rawMD5.length(); i++){
            if(readingMD5){
                if(rawMD5.charAt(i) == ' '){
                    readingMD5 = false;
                    continue;
                }
                md5.append(rawMD5.charAt(i));
            } else {
                if(rawMD5.charAt(i) == ' '){
                    readingMD5 = true;
                    if(readingJarMd5){
                        jarMD5 = md5.toString();
                        md5 = new StringBuilder();
                        file = new StringBuilder();
                        readingJarMd5 = false;
                    } else {
                        fileNameToMd5.put(md5.toString(), file.toString());
                        md5 = new StringBuilder();
                        file = new StringBuilder();
                    }
                    continue;
                }
                if(i == rawMD5.length() - 1){
                    fileNameToMd5.put(md5.toString(), file.append(rawMD5.charAt(i)).toString());
                    md5 = new StringBuilder();
                    file = new StringBuilder();
                    continue;
                }
                file.append(rawMD5.charAt(i));
            }
        }
    }
}
