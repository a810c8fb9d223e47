/*
 * Returns the caller-supplied key for the item at index, and an out-of-range index throws.
 */
package com.jalbetix.audioengineers.ui.screens

import com.jalbetix.audioengineers.data.NotificationDto

internal fun notificationsTabItemKey(key: (NotificationDto) -> Any, items: List<NotificationDto>, index: Int): Any =
    key(items[index])
