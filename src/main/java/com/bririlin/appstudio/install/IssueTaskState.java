/*
 * The install steps an issue reports; MODIFIED covers a whole update.
 */
package com.bririlin.appstudio.install;

public enum IssueTaskState {
    DOWNLOADING, DOWNLOAD_COMPLETE, UNZIPPING, UNZIP_COMPLETE, PARSING, MODIFIED
}
