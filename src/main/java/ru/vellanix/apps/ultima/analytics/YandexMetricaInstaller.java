/*
 * Starts AppMetrica for the whole app: builds a config from the API key stored in string
 * resources, activates the library with the application context, then enables automatic activity
 * tracking on the Application.
 */
package ru.vellanix.apps.ultima.analytics;

import android.app.Application;

import androidx.annotation.NonNull;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import ru.vellanix.apps.ultima.R;

public final class YandexMetricaInstaller {

    public static void install(@NonNull Application application) {
        final YandexMetricaConfig config = YandexMetricaConfig
                .newConfigBuilder(application.getApplicationContext().getString(R.string.APP_METRICA_API_KEY))
                .build();
        YandexMetrica.activate(application.getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(application);
    }
}
