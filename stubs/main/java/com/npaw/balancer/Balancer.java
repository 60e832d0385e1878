// Stand-in for the NPAW CDN balancer: with no CDN list to balance across, every request goes to
// the origin over HTTP.
package com.npaw.balancer;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

public class Balancer {

    public DataSource.Factory getDataSourceFactory() {
        return new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
    }
}
