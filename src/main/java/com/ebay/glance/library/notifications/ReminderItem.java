/*
 * A NotificationItem subtype that adds only its own serialization id and title constructor.
 */
package com.ebay.glance.library.notifications;

public class ReminderItem extends NotificationItem {

    private static final long serialVersionUID = 536261570179680869L;

    public ReminderItem(int type, String title) {
        super(type, title);
    }
    
}
