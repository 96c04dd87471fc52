// Firebase stand-in (firebase-messaging 17 is not served): a push message that the host makes.
package com.google.firebase.messaging;

public class RemoteMessage {

    private final Notification notification;

    public RemoteMessage(String title, String body) { notification = new Notification(title, body); }

    public Notification getNotification() { return notification; }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) { this.title = title; this.body = body; }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }
}
