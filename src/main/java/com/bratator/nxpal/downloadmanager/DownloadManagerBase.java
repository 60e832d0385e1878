/*
 * Empty abstract class that declares no members or behavior.
 */
package com.bratator.nxpal.downloadmanager;

public abstract class DownloadManagerBase {
}
