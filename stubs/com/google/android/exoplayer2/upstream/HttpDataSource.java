// Stand-in for ExoPlayer 2.8's HttpDataSource, which is not available here: only the factory type.
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {
    interface Factory extends DataSource.Factory {
    }
}
