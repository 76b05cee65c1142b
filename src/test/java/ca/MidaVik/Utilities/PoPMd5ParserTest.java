/*
 * Checks that parseRawMD5 takes the first token as the jar hash, then maps each later hash to the
 * file name after it, keeping the last name whole.
 */
package ca.MidaVik.Utilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PoPMd5ParserTest {
    @Test
    void lastFileNameIsKeptWhole() {
        PoPMd5Parser.parseRawMD5("j1 server.jar m1 Main.java m2 Node.java");
        assertEquals("j1", PoPMd5Parser.jarMD5);
        assertEquals("Main.java", PoPMd5Parser.fileNameToMd5.get("m1"));
        assertEquals("Node.java", PoPMd5Parser.fileNameToMd5.get("m2"));
    }
}
