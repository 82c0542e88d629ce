// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * daemonize() starts a detached copy of this JVM with the same command line and a marker property;
 * the copy, in a session of its own with no terminal, finds isDaemonized() true and records its pid
 * through init().
 */
public class JDaemon
{
    private static final String MARKER = "jdaemon.detached";

    public boolean isDaemonized()
    {
        return Boolean.getBoolean(MARKER);
    }

    public void init(String name) throws IOException
    {
        try (FileWriter out = new FileWriter(name + ".pid"))
        {
            out.write(ManagementFactory.getRuntimeMXBean().getPid() + "\n");
        }
    }

    public void daemonize() throws IOException
    {
        ProcessHandle.Info self = ProcessHandle.current().info();
        List<String> cmd = new ArrayList<>();
        cmd.add("setsid");
        cmd.add(self.command().orElseThrow(() -> new IOException("Cannot read this JVM's command.")));
        cmd.add("-D" + MARKER + "=true");
        cmd.addAll(Arrays.asList(self.arguments().orElse(new String[0])));
        new ProcessBuilder(cmd)
                .redirectInput(new File("/dev/null"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }
}
