package de.renvino.webweaver.utility;

/**
 * What the start screen hands on to the next screens within one run of the app.
 */
public class SharedData {

    private static int notificationAction = 0;
    private static boolean dataReceived = false;

    public static int getNotificationAction() {
        return notificationAction;
    }

    public static void setNotificationAction(int action) {
        notificationAction = action;
    }

    public static boolean isDataReceived() {
        return dataReceived;
    }

    public static void setDataReceived(boolean received) {
        dataReceived = received;
    }
}
