/*
 * Keeps OCSP results as empty files in one directory, with everything needed encoded in each file
 * name: key, status, thisUpdate and expiry in milliseconds. createCache removes older entries for
 * the same key, writes the new one, then trims the directory. verifyCertFromCache looks a key up
 * and returns the stored status while the current time lies inside the stored window; otherwise it
 * deletes the entry. init must set the directory first, since every lookup lists it. The
 * package-level calls that touch files take sLockFileAccess, and the private helpers they call run
 * while that lock is held.
 */
package com.ixvano.android.ocsplib;

import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Utility class for OCSP Cache management.
 *
 * @package com.ixvano.android.ocsplib
 */
class CacheUtil {

    /**
     * Every cache file ends with this; FILENAME_FILTER_ALL uses it to tell cache files from
     * anything else in the directory.
     */
    private static final String CACHE_FILE_EXTENSION = ".ocsp";
    private static final String CACHE_INFO_DELIMITER = "_";
    /**
     * Splits on both '.' and '_'. A name such as issuerHex_serialHex_0_1000_2000.ocsp gives
     * [issuerHex, serialHex, "0", "1000", "2000", "ocsp"], so the positions below assume the key
     * holds exactly one '_', as generateCacheKey produces.
     */
    private static final String CACHE_INFO_SPLITTER_REGEX = "[\\._]";
    private static final int CACHE_INFO_POSITION_STATUS  = 2;
    private static final int CACHE_INFO_POSITION_THIS_UPDATE  = 3;
    private static final int CACHE_INFO_POSITION_NEXT_UPDATE  = 4;
    /**
     * 604,800,000 ms, which still fits in an int; createCache adds it to a long, so the sum is
     * computed in long.
     */
    private static final int MAX_CACHE_EXPIRE_PERIOD = 7 * 24 * 60 * 60 * 1000; // 7days
    /**
     * shrinkCache acts only when more than this many files exist, and then keeps only
     * CACHE_CLEANUP_COUNT of the most recently modified ones.
     */
    private static final int CACHE_CLEANUP_THRESHOLD = 100;
    private static final int CACHE_CLEANUP_COUNT = 50;

    /**
     * Status values returned by verifyCertFromCache; NONE means there is no usable entry, either
     * missing or outside its window.
     */
    static final int CACHE_STATUS_GOOD = 0;
    static final int CACHE_STATUS_REVOKED = 1;
    static final int CACHE_STATUS_NONE = 2;

    /**
     * Set by init and null until then; every file operation lists this directory.
     */
    private static File sCacheDir = null;

    /**
     * Guards create, delete and lookup so that replacing an entry and reading it never interleave.
     */
    private static final Object sLockFileAccess = new Object();

    /**
     * Parsed view of a cache file name. The name must follow the createCache format, or
     * parseInt/parseLong throws NumberFormatException or the index falls out of bounds.
     */
    private static class CacheInfo {
        private final long thisUpdate;
        private final long nextUpdate;
        private final int status;

        public CacheInfo(String fileName) {
            String[] info = fileName.split(CACHE_INFO_SPLITTER_REGEX);
            status = Integer.parseInt(info[CACHE_INFO_POSITION_STATUS]);
            thisUpdate = Long.parseLong(info[CACHE_INFO_POSITION_THIS_UPDATE]);
            nextUpdate = Long.parseLong(info[CACHE_INFO_POSITION_NEXT_UPDATE]);
        }

        public long getNextUpdate() {
            return nextUpdate;
        }

        public int getStatus() {
            return status;
        }

        public long getThisUpdate() {
            return thisUpdate;
        }
    }

    private static final FilenameFilter FILENAME_FILTER_ALL = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.endsWith(CACHE_FILE_EXTENSION);
        }
    };

    /**
     * Orders files by nextUpdate descending, so the entry valid longest comes first. Taking the
     * signum of the long difference avoids the wrap-around that a plain cast to int could give for
     * large gaps.
     */
    private static class LongestLimitFileComparator implements Comparator<File>, Serializable {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }

            CacheInfo lhsInfo = new CacheInfo(lhs.getName());
            CacheInfo rhsInfo = new CacheInfo(rhs.getName());
            return (int) Math.signum(rhsInfo.getNextUpdate() - lhsInfo.getNextUpdate());
        }
    }

    /**
     * Orders files by modification time, newest first; verifyCertFromCache refreshes that time on
     * each hit, so recently used entries sort ahead.
     */
    private static class NewerFileComparator implements Comparator<File>, Serializable {
        @Override
        public int compare(File lhs, File rhs) {
            if (lhs == null || rhs == null) {
                return 0;
            }

            return (int) Math.signum(rhs.lastModified() - lhs.lastModified());
        }
    }

    /**
     * Create a cache file, replacing any existing cache file for the key.
     *
     * @param cacheKey String Cache key.
     * @param status int Certificate status.
     * @param thisUpdate Date thisUpdate.
     * @param nextUpdate Date nextUpdate.
     */
    static void createCache(String cacheKey, int status, Date thisUpdate, Date nextUpdate) {
        // A null key comes from generateCacheKey failing; nothing is written.
        if (cacheKey == null) {
            LogUtil.d("Cachekey is null. No cache file created.");
            return;
        }
        long now = System.currentTimeMillis();
        // Refuses to cache a response whose window does not contain now, e.g. a thisUpdate in the
        // future or a nextUpdate already passed.
        if (now < thisUpdate.getTime() || (nextUpdate != null && now > nextUpdate.getTime())) {
            LogUtil.d("Current time is out of range of validation period. No cache file created.");
            return;
        }
        if (nextUpdate == null) {
            LogUtil.d("nextUpdate not set. No cache file created.");
            return;
        }

        // File name.
        long maxExpire = now + MAX_CACHE_EXPIRE_PERIOD;
        // Builds key_status_thisUpdate_expiry.ocsp; CacheInfo reads the values back by splitting
        // on the delimiters.
        StringBuilder builder = new StringBuilder();
        builder.append(cacheKey).append(CACHE_INFO_DELIMITER);
        builder.append(String.valueOf(status)).append(CACHE_INFO_DELIMITER);
        builder.append(String.valueOf(thisUpdate.getTime())).append(CACHE_INFO_DELIMITER);
        // The stored expiry is capped at seven days from now: a nextUpdate 30 days out is stored
        // as now + 604,800,000, while one 2 days out is stored unchanged.
        if (maxExpire < nextUpdate.getTime()) {
            builder.append(String.valueOf(maxExpire));
        } else {
            builder.append(String.valueOf(nextUpdate.getTime()));
        }
        builder.append(CACHE_FILE_EXTENSION);

        LogUtil.d("Cache file name : " + builder.toString());
        synchronized (sLockFileAccess) {
            // delete old cache
            deleteCacheByKey(cacheKey);

            // create new cache
            try {
                File newFile = new File(sCacheDir.getPath() + "/" + builder);
                // The file stays empty because its name alone carries the entry; if it already
                // exists, createNewFile just returns false.
                newFile.createNewFile();
                LogUtil.d("Cache file created. " + builder);
            } catch (IOException | NullPointerException e) {
                LogUtil.d("Failed to create cache file. " + e.getMessage());
            }
            // cleanup
            shrinkCache();
        }
    }

    /**
     * Delete all cache file.
     */
    static void deleteCache() {
        synchronized (sLockFileAccess) {
            // listFiles returns null when the directory cannot be listed, and then nothing is
            // deleted.
            File[] files = sCacheDir.listFiles(FILENAME_FILTER_ALL);
            if (files != null) {
                for (File file : files) {
                    LogUtil.d("Delete cache file. " + file.getName());
                    file.delete();
                }
            }
        }
    }

    /**
     * Delete a cache file by key.
     *
     * @param cacheKey String Cache key.
     */
    private static void deleteCacheByKey(String cacheKey) {
        // Removes every file for the key, so the file createCache writes next is the only one left
        // for that key.
        File file[] = getCacheFilesByKey(cacheKey);
        if (file != null) {
            for (File f : file) {
                LogUtil.d("Delete cache file. " + f.getName());
                f.delete();
            }
        }
    }

    /**
     * Generate a cache key from the certificate.
     *
     * @param cert X509Certificate
     * @return String Cache key.
     */
    static String generateCacheKey(X509Certificate cert) {
        String keyStr = null;
        try {
            // The key is the SHA-256 of the issuer's distinguished name in hex, an underscore,
            // then the serial in lowercase hex, e.g. 64 hex chars followed by _1a2b. The hash
            // keeps equal serials from different issuers apart and adds no further underscore.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(cert.getIssuerX500Principal().getName().getBytes("UTF-8"));
            String issuer = Hex.toHexString(digest.digest());
            String serial = cert.getSerialNumber().toString(16); // same as openssl dec to hex
            LogUtil.d("CacheKey : " + issuer + "_" + serial);

            keyStr = issuer + "_" + serial;
        } catch (NoSuchAlgorithmException e) {
            LogUtil.d("Internal error : SHA-256 algorithm not found. " + e.getMessage());
        } catch(UnsupportedEncodingException e) {
            LogUtil.d("Internal error : Failed  to UTF-8 encoded. " + e.getMessage());
        }
        // Null when hashing or encoding fails; createCache treats a null key as nothing to store.
        return keyStr;
    }

    /**
     * Get cache file.
     *
     * @param cacheKey String Cache key.
     * @return File cache file. Null if not found.
     */
    private static File getCacheFile(String cacheKey) {
        File[] cacheFiles = getCacheFilesByKey(cacheKey);

        File ret = null;
        if (cacheFiles == null) {
            LogUtil.d("Failed to get cache file. Please initialize library again.");
        } else {
            // Zero matches give null and one match is returned as is. With several, the one with
            // the latest expiry is kept and the rest are deleted.
            switch (cacheFiles.length) {
                case 0:
                    break;
                case 1:
                    ret = cacheFiles[0];
                    break;
                default:
                    LogUtil.d("Deprecate cache files found.");
                    List<File> list = Arrays.asList(cacheFiles);
                    // Arrays.asList wraps the array, so sorting reorders it in place; index 0 is
                    // then the longest-valid entry.
                    Collections.sort(list, new LongestLimitFileComparator());
                    // delete old file.
                    for (int i = 1; i < list.size(); i++) {
                        LogUtil.d("Delete old cache. " + list.get(i).getName());
                        list.get(i).delete();
                    }
                    ret = list.get(0);
                    break;
            }
        }

        return ret;
    }

    private static File[] getCacheFilesByKey(String cacheKey) {
        FilenameFilter keyFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The delimiter keeps a key from matching a longer key that starts with it.
                return filename.startsWith(cacheKey + CACHE_INFO_DELIMITER);
            }
        };

        // Returns null if sCacheDir cannot be listed; getCacheFile reports that as uninitialized.
        return sCacheDir.listFiles(keyFilter);
    }

    /**
     * Initialize cache directory.
     *
     * @param cacheDir File Cache directory.
     */
    static void init(File cacheDir) {
        // Only stores the directory without creating it, so isInitialized stays false until the
        // directory exists.
        sCacheDir = cacheDir;
    }

    /**
     * Return cache library is initialized or not.
     *
     * @return boolean True - Cache library has been initialized.
     */
    static boolean isInitialized() {
        // Both conditions are needed: a directory that was set but later deleted also counts as
        // uninitialized.
        if (sCacheDir != null && sCacheDir.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Delete old cache when the number of files exceeded the threshold.
     * First acquire lock using sLockFileAccess before call this method.
     */
    private static void shrinkCache() {
        File[] allFiles = sCacheDir.listFiles(FILENAME_FILTER_ALL);
        if (allFiles != null && allFiles.length > CACHE_CLEANUP_THRESHOLD) {
            LogUtil.d("The number of cache files exceeded a threshold.");
            List<File> list = Arrays.asList(allFiles);
            Collections.sort(list, new NewerFileComparator());
            // delete old file. #size - CACHE_CLEANUP_COUNT.
            for (int i = CACHE_CLEANUP_COUNT ; i < list.size(); i++) {
                LogUtil.d("Delete cache file. " + list.get(i).getName());
                list.get(i).delete();
            }
        }
    }

    /**
     * Check certificate from cache.
     *
     * @param cacheKey String Cache key.
     * @return int Certificate status.
     */
    static int verifyCertFromCache(String cacheKey) {
        synchronized (sLockFileAccess) {
            // The lookup, and any deletion it triggers, runs under the same lock that createCache
            // uses.
            File cacheFile = getCacheFile(cacheKey);

            if (cacheFile == null) {
                LogUtil.d("No cache found.");
                return CACHE_STATUS_NONE;
            }
            LogUtil.d("Cache found. " + cacheFile.getName());

            CacheInfo info = new CacheInfo(cacheFile.getName());

            long now = System.currentTimeMillis();
            // Both bounds are strict, so an entry counts only after its thisUpdate and before its
            // stored expiry.
            if (now > info.getThisUpdate() && now < info.getNextUpdate()) {
                LogUtil.d("Cache is valid. status : " + info.getStatus());
                // Refreshing the modification time marks the entry as used, so it stays among the
                // files shrinkCache keeps.
                cacheFile.setLastModified(now);
                return info.getStatus();
            }

            LogUtil.d("Cache is expired. (delete) " + cacheFile.getName());
            // Expired entries are removed on lookup, so the key then has no entry until
            // createCache stores one again.
            cacheFile.delete();
            return CACHE_STATUS_NONE;
        }
    }
}
