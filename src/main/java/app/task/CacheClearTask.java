/*
 * Adapts an ArticleCache to Runnable, so each run calls its clearCache with false.
 */
package app.task;

final class CacheClearTask implements Runnable {
    private final ArticleCache cache;

    CacheClearTask(ArticleCache articleCache) {
        this.cache = articleCache;
    }

    @Override
    public final void run() {
        this.cache.clearCache(false);
    }
}
