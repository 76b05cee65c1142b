/*
 * Builds shell commands and sends each through PoPClientAPI to a named node with the secret code,
 * returning its PoPReply. Process control uses POSIX signals by pid, and the inspection commands
 * print their fields separated by @@ so the caller can split them.
 */
package ca.MidaVik.Utilities;

import ca.MidaVik.PoPRequestReply.PoPClientAPI;
import ca.MidaVik.PoPRequestReply.PoPReply;

public class PoPUtils {
    // The cloud metadata service that tells a node's instance type; the property points it elsewhere.
    public static final String METADATA_ADDRESS = System.getProperty("metadata.address", "169.254.169.254");

    public static PoPReply killServerProcess(String node, String secretCode, int pid){
        return PoPClientAPI.kill(node, secretCode, pid);
    }

    /**
     * SIGSTOP freezes the process without ending it, so it stays resumable with
     * resumeServerProcess.
     */
    public static PoPReply suspendServerProcess(String node, String secretCode, int pid){
        return PoPClientAPI.execNewCommand(node, secretCode, "kill -STOP " + pid);
    }

    /**
     * SIGCONT lets a process stopped by suspendServerProcess run again; on a running process it
     * has no effect.
     */
    public static PoPReply resumeServerProcess(String node, String secretCode, int pid){
        return PoPClientAPI.execNewCommand(node, secretCode, "kill -CONT " + pid);
    }

    public static PoPReply checkSSH(String node, String secretCode){
        return PoPClientAPI.checkSSHCommand(node, secretCode);
    }

    public static PoPReply getDeploymentInfo(String node, String secretCode){
        // output format:
        // instance type @@ OS description @@ traffic control of interface 1 @@ traffic control of interface 2 @@ net-tools version
        String checkCommand = "echo $(curl -s --max-time 5 --connect-timeout 5 http://" + METADATA_ADDRESS + "/latest/meta-data/instance-type | xargs)";
        // Each $(... | xargs) collapses its output's whitespace and newlines to single spaces,
        // keeping every field on one line between the @@ separators.
        checkCommand += " @@ $(lsb_release -a 2>/dev/null | grep \"Description\" | cut -d':' -f2 | xargs)";
        checkCommand += " @@ $(tc qdisc show dev $(ip a | grep \"^1: \" | cut -d ':' -f 2) | xargs)";
        checkCommand += " @@ $(tc qdisc show dev $(ip a | grep \"^2: \" | cut -d ':' -f 2) | xargs)";
        checkCommand += " @@ $(dpkg-query -W net-tools | xargs)";

        return PoPClientAPI.execNewCommand(node, secretCode, checkCommand);
    }

    public static PoPReply getMemoryInfo(String node, int pid, int memoryLimit, String secretCode){
        String checkCommand = "echo $(curl -s --max-time 5 --connect-timeout 5 http://" + METADATA_ADDRESS + "/latest/meta-data/instance-type | xargs)";
        // grep -o prints only the Xmx<limit>m flag if the pid's command line has it, so this field
        // is empty when the heap limit differs.
        checkCommand += " @@ $(ps -p " + pid + " -o command | grep -oP \"Xmx"+memoryLimit+"m\" | xargs)";

        return PoPClientAPI.execNewCommand(node, secretCode, checkCommand);
    }

    // the process name will be changed, so use `pgrep java` instead of pid to grep the command
    public static PoPReply getMemoryInfoAssignment7(String node, int pid, int memoryLimit, String secretCode){
        String checkCommand = "echo $(curl -s --max-time 5 --connect-timeout 5 http://" + METADATA_ADDRESS + "/latest/meta-data/instance-type | xargs)";
        // Unlike getMemoryInfo, this searches the command lines of every java process, so a match
        // in any of them fills the field.
        checkCommand += " @@ $(pgrep java | xargs ps | grep -oP \"Xmx"+memoryLimit+"m\")";

        return PoPClientAPI.execNewCommand(node, secretCode, checkCommand);
    }

    /**
     * Prints one record per block device except loop devices: its name, sector size, and fields 3
     * and 7 of its stat file (sectors read and written), each ending in @@.
     */
    public static PoPReply getDiskUsage(String node, String secretCode){

        //read information from /sys/block/[]/* for several disks
        String command = "find /sys/block -maxdepth 1 -mindepth 1 ! -name 'loop*' -printf '%f\\n' | while read disk; do " +
                "SECTOR_SIZE=`cat /sys/block/$disk/queue/hw_sector_size`; " +
                "awk -v sector=$SECTOR_SIZE -v disk=$disk '{print disk\" \"sector\" \"$3\" \"$7\"@@\"}' /sys/block/$disk/stat; " +
                "done";
        return PoPClientAPI.execNewCommand(node, secretCode, command);
    }

    public static PoPReply getRunningProcesses(String node, String secretCode){

        //list all processes except pid 2 and its children (kernel threads)
        String command = "eval \"ps --ppid 2 -p 2 -N -f | sed 's/$/@@/g'\"";
        // -N inverts the selection, so ps lists every process except pid 2 and its children; sed
        // ends each line with @@.
        return PoPClientAPI.execNewCommand(node, secretCode, command);
    }
}
