package com.renravo.easyviddownloader.data.db

/** The site a link belongs to; stored by name in [DownloadRecord]. */
enum class Provider { YOUTUBE, X, INSTAGRAM, TELEGRAM, TIKTOK, REDDIT, FACEBOOK, GENERIC }
