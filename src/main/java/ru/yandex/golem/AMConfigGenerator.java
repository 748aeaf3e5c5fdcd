/*
 * Builds the account-manager configuration from fixed client credentials and stores it in
 * ConfigHolder as a side effect. Prod holds the OAuth and x-token client pairs for the builder's
 * main setters, and Team holds the pairs for its Yt setters. createConfig starts from the
 * production builder for the TEAM and LOGIN services. It fills in those pairs, an identifier
 * provider, an analytics tracker and UI options, then builds. GolemApplication calls it only when
 * ConfigHolder is still empty.
 */
package ru.yandex.golem;

import android.content.Context;

import com.yandex.android.metricaamwrapper.AmMetricaAnalyticsTracker;
import com.yandex.android.startup.identifier.metricawrapper.MetricaStartupClientIdentifierProvider;
import com.yandex.auth.AmConfig;
import com.yandex.auth.AmTypes;
import com.yandex.auth.ConfigBuilder;

public class AMConfigGenerator {

    /**
     * Id and secret pairs for the main OAuth client and its x-token client.
     */
    public static class Prod {
        public static class Oauth {
            public static final String ID = "2Eq+GoeQ4M7aD8O4hyWLq/dOMIdRYItNPnrcy+M6iGP2bgK3xLJnmOAJlR2Q6MhQ";
            public static final String SECRET = "2h68Y2TA2kiADFN5oibNzMboS4AVzD+WI5wPxcOqmTt28xMT0iK8Jvt0KNjX3vMO";
        }
        public static class Xtoken {
            public static final String ID = "ixnjS4SWsp6DD8fshySJ/ClWdh38gE/8EyyCvNaD+qEPmlANxFG2IvCpi9PDzl/E";
            public static final String SECRET = "iU22HYpAkbcAJLV6lf7Rn88TkDyl3p75/4+lBDT44hOpil36erxpPGmkTrRmttym";
        }
    }

    /**
     * These pairs go only to the builder's Yt setters, never to the main ones.
     */
    public static class Team {
        public static class Oauth {
            public static final String ID = "20y2ENeRv8jSW5S7h3qMqCNYyAl84YF0wmRXKezsqzht0aXL7/klvp0J/FR/PC3h";
            public static final String SECRET = "0U/zIVIVq6lOTbo/m9wOv5AecdctFVwCMAgHugNTNlS3ZqSelHSo6t3X9JilpxSL";
        }
        public static class Xtoken {
            public static final String ID = "0Bq1GdKTvs3bW5K4hyTZqKLDqiRQCxIOYPkslQWQTF+xkOoYmSo2leSvphu6RUu7";
            public static final String SECRET = "jUy+IriOzS5qErnojdoK+lapyugOeQuGoh3b76HNNo/1abMto/z0mHWAAwZn8JIH";
        }
    }

    /**
     * Passed as the second argument to getProdBuilder and never changed.
     */
    private static final boolean IS_FORCE_RELEASE = true;

    /**
     * The same context is handed to the builder, the identifier provider and the tracker.
     */
    private Context mContext;

    public AMConfigGenerator(Context context) {
        mContext = context;
    }

    public AmConfig createConfig() {
        ConfigBuilder builder = ConfigBuilder.getProdBuilder(mContext, IS_FORCE_RELEASE, AmTypes.Service.TEAM, AmTypes.Service.LOGIN);
        builder.setClientId(Prod.Oauth.ID);
        builder.setClientSecret(Prod.Oauth.SECRET);
        builder.setXtokenClientId(Prod.Xtoken.ID);
        builder.setXtokenClientSecret(Prod.Xtoken.SECRET);
        builder.setYtClientId(Team.Oauth.ID);
        builder.setYtClientSecret(Team.Oauth.SECRET);
        builder.setYtXtokenClientId(Team.Xtoken.ID);
        builder.setYtXtokenClientSecret(Team.Xtoken.SECRET);

        // Both collaborators are created fresh on every createConfig call.
        builder.setIdentifierProvider(new MetricaStartupClientIdentifierProvider(mContext));
        builder.setAnalyticsTracker(new AmMetricaAnalyticsTracker(mContext));
        builder.setTheme(AmTypes.Theme.DARK);
        builder.setAuthMode(4);
        builder.setSkipSingleAccount(true);

        AmConfig config = builder.build();
        // Storing the built config here lets later ConfigHolder.getConfig calls return it instead
        // of building again; each call to createConfig replaces the stored value.
        ConfigHolder.setConfig(config);
        return config;
    }
}
