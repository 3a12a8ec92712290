/*
 * Stand-in for com.creativityapps.gmailbackgroundlibrary.BackgroundMail, which no registry
 * serves: send() mails nothing. It keeps the message (from, to, type, subject, attachment
 * paths, then the body after a blank line) in a new file mail-<System.nanoTime()>.txt under
 * <stubs.out>/mail, where stubs.out is the system property shared with the device stand-ins
 * (default target/stubs-out).
 * The password is not kept. A failure to write is logged, as a failed send would be.
 */
package com.creativityapps.gmailbackgroundlibrary;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class BackgroundMail {
    private String username;
    private String mailto;
    private String type;
    private String subject;
    private String body;
    private String[] attachments = new String[0];

    private BackgroundMail() {
    }

    public static BackgroundMail newBuilder(Context context) {
        return new BackgroundMail();
    }

    public BackgroundMail withUsername(String username) {
        this.username = username;
        return this;
    }

    public BackgroundMail withPassword(String password) {
        return this;
    }

    public BackgroundMail withMailto(String mailto) {
        this.mailto = mailto;
        return this;
    }

    public BackgroundMail withType(String type) {
        this.type = type;
        return this;
    }

    public BackgroundMail withSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public BackgroundMail withBody(String body) {
        this.body = body;
        return this;
    }

    public BackgroundMail withAttachments(String[] attachments) {
        this.attachments = attachments;
        return this;
    }

    public void send() {
        File dir = new File(System.getProperty("stubs.out", "target/stubs-out"), "mail");
        dir.mkdirs();
        File file = new File(dir, "mail-" + System.nanoTime() + ".txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            out.write("From: " + username + "\n");
            out.write("To: " + mailto + "\n");
            out.write("Type: " + type + "\n");
            out.write("Subject: " + subject + "\n");
            for (String attachment : attachments) out.write("Attachment: " + attachment + "\n");
            out.write("\n" + body);
        } catch (IOException e) {
            Log.w("BackgroundMail", Log.getStackTraceString(e));
        }
    }
}
