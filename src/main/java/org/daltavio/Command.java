/*
 * Keeps one root shell open via su -c sh and sends it commands, returning what each prints on
 * standard output. Since all calls share one process, shell state such as the working directory
 * carries over between commands.
 */
package org.daltavio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Command {
    OutputStream outputStream;
    BufferedReader bufferedReader;

    public Command() throws IOException {
        Process process = Runtime.getRuntime().exec("su -c sh");
        outputStream = process.getOutputStream();
        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    String enterCommand(String command) throws IOException {
        if (outputStream == null) {
            return "请稍等";
        }
        outputStream.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        //输入一个文字标记，读取到此为止
        outputStream.write(("echo ynwx.org.line.end" + "\n").getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        StringBuilder stringBuilder = new StringBuilder();
        // Reading stops at the echoed marker line or at end of stream. Each kept line gets a
        // newline, so a command with no output yields an empty string.
        while (true) {
            String s = bufferedReader.readLine();
            if (s == null || s.equals("ynwx.org.line.end"))
                break;
            stringBuilder.append(s).append("\n");
        }
        return stringBuilder.toString();
    }
}
