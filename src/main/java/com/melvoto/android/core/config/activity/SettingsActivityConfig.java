/*
 * Describes the settings screen: a placeholder flag and an optional Notifications block.
 * Notifications holds a title, a flat topLevel array of Notification entries and a multiLevel
 * array of NotificationList groups. Each group has a title, three colour strings and its own
 * Notification items. Title and tag arrays are built on every call by walking these arrays, with
 * nothing cached.
 */
package com.melvoto.android.core.config.activity;

import android.text.TextUtils;

import com.melvoto.android.core.config.BaseConfig;

public class SettingsActivityConfig extends BaseConfig {
    private String PlaceHolder = null;
    private Notifications notifications = null;

    public SettingsActivityConfig() {
        super();
    }

    /**
     * True only when PlaceHolder holds a non-empty string; null counts as false.
     */
    public boolean isPlaceHolder() {
        return !TextUtils.isEmpty(this.PlaceHolder);
    }

    public Notifications getNotifications() {
        return notifications;
    }

    public class Notifications {
        private String title = null;
        private Notification[] topLevel = null;
        private NotificationList[] multiLevel = null;

        public Notifications() {
        }

        public String getTitle() {
            return title;
        }

        /**
         * Title and tag lookups share getTitlesByType, with 1 selecting titles and 2 tags, and
         * they work on whatever array is passed in, such as a group's items.
         */
        public String[] getNotificationTitles(Notification[] list) {
            return getTitlesByType(list, 1);
        }

        public String[] getNotificationTags(Notification[] list) {
            return getTitlesByType(list, 2);
        }

        /**
         * Returns a shallow copy, so reordering the result leaves topLevel unchanged, while the
         * Notification objects themselves are shared.
         */
        public Notification[] getTopLevelNotifications() {
            return topLevel == null ? null : topLevel.clone();
        }

        /**
         * A null or empty multiLevel gives null rather than an empty array; otherwise one title
         * per group, in the same order.
         */
        public String[] getMultiLevelTitles() {
            String[] result = null;
            if (multiLevel != null && multiLevel.length != 0) {
                result = new String[multiLevel.length];
                for (int i = 0; i < multiLevel.length; i++) {
                    result[i] = multiLevel[i].getTitle();
                }
            }
            return result;
        }

        public NotificationList[] getMultiLevelNotifications() {
            return multiLevel == null ? null : multiLevel.clone();
        }

        /**
         * Any type other than 1 reads tags. Example: entries titled A and B with tags a and b give
         * {A, B} for type 1 and {a, b} for type 2; null or empty input gives null.
         */
        private String[] getTitlesByType(Notification[] list, int type) {
            String[] result = null;
            if (list != null && list.length != 0) {
                result = new String[list.length];
                for (int i = 0; i < list.length; i++) {
                    result[i] = type == 1 ? list[i].getTitle() : list[i].getTag();
                }
            }
            return result;
        }
    }

    public class NotificationList {
        private String title = null;
        private String hexColor1 = null;
        private String hexColor2 = null;
        private String hexColor3 = null;

        Notification[] items;

        public NotificationList() {
        }

        public String getTitle() {
            return title;
        }

        public String getColor1() {
            return hexColor1;
        }

        public String getColor2() {
            return hexColor2;
        }

        public String getColor3() {
            return hexColor3;
        }

        /**
         * Unlike the Notifications getters, this returns the stored array itself, not a copy.
         */
        public Notification[] getNotificationItems() {
            return items;
        }
    }

    public class Notification {
        private String title = null;
        private String tag = null;
        public Notification() {
        }

        public  String getTitle() {
            return title;
        };
        public String getTag() {
            return tag;
        }
    }
}
