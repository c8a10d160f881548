/*
 * Maps the tags "sync-job" and "previous-data-job" to new job instances and returns null for any
 * other tag.
 */
package com.jaltetix.app.entry.network.sync

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class SyncJobCreator : JobCreator {
    override fun create(tag: String): Job? {
        return when (tag) {
            "sync-job" -> SyncJob()
            "previous-data-job" -> PreviousDataJob()
            else -> null
        }
    }
}
