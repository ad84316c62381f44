// Stand-in for OneSignal 4.x com.onesignal.OSNotificationReceivedEvent, which is not served here.
// complete(null) means the system notification is not shown; nothing is ever displayed here.
package com.onesignal;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;
    private boolean completed;
    private OSNotification shown;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public void complete(OSNotification notificationToShow) {
        completed = true;
        shown = notificationToShow;
    }

    public boolean isCompleted() {
        return completed;
    }

    public OSNotification getShownNotification() {
        return shown;
    }
}
