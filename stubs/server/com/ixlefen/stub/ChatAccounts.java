// Part of the API server replacement's hook to the chat server (prosody, stubs/chat-register.sh and chat-send.sh).
package com.ixlefen.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Hook from the API server replacement to the chat server. The app logs in to chat as user = uid,
 * password = its device id (XmppEndPointService.connectXmpp), so the API server creates that account
 * at register (and again at login when the device changed) by running the command named by the
 * system property everytalk.chat.register with "<uid> <password>" appended (e.g.
 * -Deverytalk.chat.register="bash stubs/chat-register.sh"); the command must create the account or
 * set its password. A paid note (message/noteSend) is handed to everytalk.chat.send with
 * "<from uid> <to uid> <message body JSON>" appended. Unset: nothing is run.
 */
public class ChatAccounts {
	public static void create(String uid, String password) {
		run(System.getProperty("everytalk.chat.register"), uid, password);
	}

	public static void send(final String fromUid, final String toUid, final String body) {
		new Thread() {
			public void run() {
				ChatAccounts.run(System.getProperty("everytalk.chat.send"), fromUid, toUid, body);
			}
		}.start();
	}

	static void run(String command, String... args) {
		if (command == null || command.trim().isEmpty()) return;
		List<String> cmd = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
		cmd.addAll(Arrays.asList(args));
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
			if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
				System.out.println("[ApiServer] chat command failed: " + cmd);
		} catch (Exception e) {
			System.out.println("[ApiServer] chat command failed: " + cmd + ": " + e);
		}
	}
}
