package com.jalbetix.audioengineers.ui.screens

// Default content type for notification list items: none.
internal fun notificationsTabDefaultContentType(item: Any?): Any? {
    // Every item gets null, so all rows share one content type.
    return null
}
