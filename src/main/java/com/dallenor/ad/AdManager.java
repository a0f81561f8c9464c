/*
 * Fetches a descriptor text over HTTP on a background thread, parses each line into an AdProvider,
 * and places the first provider that can be created into a LinearLayout of the activity. A fetched
 * descriptor is cached in static fields and reused for the next five calls before the network is
 * asked again. A failed fetch, or a descriptor with no recognized lines, falls back to the
 * built-in default descriptor. When the placed provider reports it may end up zero-sized, a timer
 * thread later checks the container height and swaps in another provider.
 */
package com.dallenor.ad;

import android.util.Log;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class AdManager {
    /**
     * Fallback descriptor in the same line format the parser reads, one provider per line. It is
     * used when the fetch fails or yields no providers, and by the zero-height check when no
     * replacement was found.
     */
    private final static String DEFAULT_ADS =
        "Provider:admob3;ID:ca-app-pub-0000000000000000/0000000000;\n" +
            "Provider:admob_legacy;ID:000000000000000;";
    /**
     * After a fetch resets loadsCounter to 0, calls 1 to 5 use the cache. The sixth call finds
     * loadsCounter == 5 and fetches again.
     */
    private final static int RELOAD_EACH = 5;
    private final static String METHOD_GET = "GET";
    private final static int WORKBUF_SIZE = 4 * 1024;
    private final static int READ_TIMEOUT = 10 * 1000;
    private final static int WAIT_FOR_AD_ZERO_HEIGHT = 6500;
    /**
     * Static, so the cache and its reuse count are shared by every activity and helper.
     */
    static String cachedDescriptor = null;
    static int loadsCounter = 0;

    public static void initProviders(AdActivityHelper holder) {
    }

    /**
     * The listener below always ends in createAds: with the parsed providers, or with the defaults
     * if the fetch failed or parsed to zero providers.
     */
    public static void createAd(String rootDescriptor, AdActivityHelper holder, int adsContainerId) {
        //Ads schema loader listener
        AdProvidersLoaderListener errorHandler = new AdProvidersLoaderListener() {

            @Override
            public void onError() {
                createAds(
                    holder,
                    adsContainerId,
                    loadFromDescriptor(
                        DEFAULT_ADS
                    )
                );
            }

            @Override
            public void onSuccess(String rawDescriptor) {
                AdProvider[] providers = loadFromDescriptor(rawDescriptor);
                // A body whose lines match no known pattern, such as plain "hello", parses to an
                // empty array, so the defaults are used.
                if (providers.length > 0) {
                    //Load ads specified in schema
                    createAds(holder, adsContainerId, providers);
                } else {
                    //Load default ads
                    createAds(
                        holder,
                        adsContainerId,
                        loadFromDescriptor(
                            DEFAULT_ADS
                        )
                    );
                }
            }

        };

        //Load descriptor
        loadProviders(rootDescriptor, holder, errorHandler);
    }

    private static void loadProviders(final String url, final AdActivityHelper holder, final AdProvidersLoaderListener errorHandler) {
        // The cache path answers synchronously on the caller's thread without touching the
        // network. Past RELOAD_EACH reuses it falls through to a fresh fetch, and the old
        // descriptor stays cached until that fetch succeeds.
        if (cachedDescriptor != null) {
            if (loadsCounter < RELOAD_EACH) {
                loadsCounter++;
                errorHandler.onSuccess(cachedDescriptor);
                Log.i("AdManager", "cachedDescriptor used");
                return;
            } else {
                Log.i("AdManager", "loadsCounter >= RELOAD_EACH, reloading Ads schema");
            }
        }
        Log.i("AdManager", "request to AdSelector");
        // The request runs off the UI thread. Every outcome is posted back with runOnUiThread, so
        // the listener methods and the cache update run on the UI thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String descr = request(url);
                    // An empty body counts as a failure, so it reaches onError and never replaces
                    // the cache.
                    if (descr.length() <= 0) {
                        throw new Exception("Invalid descriptor");
                    }

                    holder.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The cache is only updated on success. A failed refetch leaves the
                            // old descriptor in place with loadsCounter still at RELOAD_EACH, so
                            // each later call tries the network again.
                            cachedDescriptor = descr;
                            loadsCounter = 0;
                            errorHandler.onSuccess(descr);
                            Log.i("AdManager", "AdSelector: schema received");
                        }
                    });
                } catch (Exception e) {
                    holder.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorHandler.onError();
                        }
                    });
                } catch (Error e) {
                    holder.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorHandler.onError();
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Reads the whole body into memory in 4 KB chunks and decodes it as UTF-8. Connection
     * failures, timeouts and HTTP error statuses surface as IOException, which the caller turns
     * into onError.
     */
    static String request(String urlstr) throws IOException {
        URL url = new URL(urlstr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        try {
            urlConnection.setRequestMethod(METHOD_GET);
            urlConnection.setUseCaches(false);

            urlConnection.setReadTimeout(READ_TIMEOUT);
            // The 10-second limit applies separately to connecting and to each read wait, so a
            // slow server can take longer than that in total.
            urlConnection.setConnectTimeout(READ_TIMEOUT);

            ByteArrayOutputStream container = new ByteArrayOutputStream();
            InputStream istr = new java.io.BufferedInputStream(urlConnection.getInputStream());
            try {
                byte[] wbuf = new byte[WORKBUF_SIZE];
                while (true) {
                    int cnt = istr.read(wbuf);
                    if (cnt <= 0)
                        break;

                    container.write(wbuf, 0, cnt);
                }
            } finally {
                istr.close();
            }

            return new String(container.toByteArray(), "UTF-8");
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Tries providers in descriptor order and stops after the first whose createAt returns true. A
     * provider that is unavailable, returns false or throws is skipped silently, so if none
     * succeeds the container stays empty.
     */
    private static void createAds(AdActivityHelper holder, int pid, AdProvider[] providers) {
        for (AdProvider ap : providers) {
            boolean canCreated = ap.canCreated(holder.getActivity());
            try {
                if (canCreated) {
                    LinearLayout ll = (LinearLayout) holder.getActivity().findViewById(pid);
                    if (ap.createAt(ll, holder)) {
                        if (ap.isCanBeZeroSize()) {
                            AdProvider zeroReplacement = null;
                            for (AdProvider ap2 : providers) {
                                // The loop keeps overwriting, so the last qualifying provider in
                                // the list becomes the replacement. If none qualifies it stays
                                // null, and the checker then uses the defaults.
                                if (ap2.canBeUsedForZeroSize() && ap2.canCreated(holder.getActivity()) && ap2 != ap)
                                    zeroReplacement = ap2;
                            }
                            startControlZeroSize(ll, holder, zeroReplacement);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
    }

    /**
     * Sleeps on a background thread, then reads the height on the UI thread, where views may be
     * touched. If the container is still 0 pixels high, its views are cleared and the replacement,
     * or the first creatable default, is placed. That replacement is not checked again.
     */
    private static void startControlZeroSize(final LinearLayout ll, final AdActivityHelper holder, final AdProvider zeroReplacement) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(WAIT_FOR_AD_ZERO_HEIGHT);
                    Log.i("AdManager", "Checking layoutHelper height");

                    holder.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Log.i(
                                        "AdManager",
                                        String.format("Height: %d", ll.getHeight()));

                                // The height is sampled once, 6500 ms after placement, so an ad
                                // that loads later than that is replaced.
                                if (ll.getHeight() == 0) {
                                    Log.i("AdManager", "Creating default ads");
                                    ll.removeAllViews();
                                    AdProvider[] providers = zeroReplacement != null
                                            ? new AdProvider[]{zeroReplacement}
                                            : loadFromDescriptor(
                                            DEFAULT_ADS
                                    );


                                    for (AdProvider defaultap : providers) {
                                        if (defaultap.canCreated(holder.getActivity())) {
                                            // The result of createAt is ignored here, so a default
                                            // that fails leaves the container empty instead of
                                            // moving on to the next one.
                                            defaultap.createAt(ll, holder);
                                            break;
                                        }
                                    }

                                }
                            } catch (Exception e) {
                            } catch (Error e) {
                            }
                        }
                    });
                } catch (Exception e) {

                } catch (Error e) {

                }
            }
        }).start();

    }

    /**
     * Each '\n'-separated line is tested against the patterns in a fixed order, and the first
     * match wins; lines matching none are dropped. tryMatch uses find, so a trailing '\r' or
     * surrounding text does not prevent a match. Any throw, including a null descriptor, discards
     * everything and returns an empty array.
     */
    static AdProvider[] loadFromDescriptor(String rawDescriptor) {
        try {
            ArrayList<AdProvider> ret = new ArrayList<AdProvider>();
            String[] lines = rawDescriptor.split("\n");

            for (String line : lines) {
                Matcher m = AdProvider.tryMatch(line, AdProviderAdmob.PATTERN);
                if (m != null) {
                    ret.add(new AdProviderAdmob(m));
                    continue;
                } else {
                    m = AdProvider.tryMatch(line, AdProviderAdmobLegacy.PATTERN);
                    if (m != null) {
                        ret.add(new AdProviderAdmobLegacy(m));
                        continue;
                    } else {
                        m = AdProvider.tryMatch(line, AdProviderNorlenia.PATTERN);
                        if (m != null) {
                            ret.add(new AdProviderNorlenia(m));
                        } else {
                            m = AdProvider.tryMatch(line, AdProviderNorlenia.PATTERN2);
                            if (m != null) {
                                ret.add(new AdProviderNorlenia(m));
                            }
                        }
                    }
                }
            }

            return ret.toArray(new AdProvider[ret.size()]);
        } catch (Exception e) {
            return new AdProvider[0];
        } catch (Error e) {
            return new AdProvider[0];
        }
    }


    /**
     * loadProviders calls exactly one of these per request.
     */
    interface AdProvidersLoaderListener {
        void onSuccess(String rawProviders);
        void onError();
    }
}
