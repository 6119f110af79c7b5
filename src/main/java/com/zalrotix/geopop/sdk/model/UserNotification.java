/*
 * Value object for one notification row. NotificationDatabase fills it through the full
 * constructor; the empty constructor leaves type as an empty string and every other field zero or
 * false.
 */
package com.zalrotix.geopop.sdk.model;

/**
 * A notification a geopop rule made for the user (a row of GeopopProvider).
 */
public class UserNotification {

    private long id;
    /**
     * Starts as an empty string rather than null, though the full constructor can still store null
     * here.
     */
    private String type = "";
    private long ruleId;
    private long actionId;
    private long notificationId;
    private long sendTime;
    private boolean read;

    public UserNotification() {
    }

    /**
     * The arguments follow the column order id, type, rule_id, action_id, notification_id,
     * send_time, read.
     */
    public UserNotification(long id, String type, long ruleId, long actionId, long notificationId, long sendTime, boolean read) {
        this.id = id;
        this.type = type;
        this.ruleId = ruleId;
        this.actionId = actionId;
        this.notificationId = notificationId;
        this.sendTime = sendTime;
        this.read = read;
    }

    public long getId() {
        return id;
    }

    /**
     * "localpush" for a notification geopop sends itself.
     */
    public String getType() {
        return type;
    }

    public long getRuleId() {
        return ruleId;
    }

    public long getActionId() {
        return actionId;
    }

    public long getNotificationId() {
        return notificationId;
    }

    /**
     * Wall-clock ms.
     */
    public long getSendTime() {
        return sendTime;
    }

    public boolean isRead() {
        return read;
    }
}
