package com.solsatro.x5.fragment

private const val ARG_ACTION_DATA = "actionData"
private const val DOWNLOAD_FILE_INFO = 2
private const val DOWNLOAD_FINISH = 1
private const val DOWNLOAD_PROGRESS = 3
