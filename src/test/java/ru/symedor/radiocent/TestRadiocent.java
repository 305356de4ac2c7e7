package ru.symedor.radiocent;

import java.io.IOException;
import java.lang.reflect.Field;

import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.stub.BannerServer;

/**
 * Robolectric makes a new Application for every test and takes this class for it (by its name, "Test" + Radiocent).
 * FactoryService keeps its instance in a static field across tests, so that is cleared before the app starts.
 * Banners are asked of the ad stand-in on this machine (one per JVM), never of the app's fixed address.
 */
public class TestRadiocent extends Radiocent {

    @Override
    public void onCreate() {
        try {
            Field factory = FactoryService.class.getDeclaredField("factory");
            factory.setAccessible(true);
            factory.set(null, null);
            if (System.getProperty("radiocent.banner.url") == null) {
                System.setProperty("radiocent.banner.url", BannerServer.start(0));
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
