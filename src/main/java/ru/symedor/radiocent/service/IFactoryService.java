/*
 * Declares one accessor for each management service. Properties and synchronization come back as
 * concrete classes rather than interfaces, and one properties accessor also takes an Android
 * Handler.
 */
package ru.symedor.radiocent.service;

import android.os.Handler;

import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.service.SynchronizeManagementService;

public interface IFactoryService {
    IFiltersManagementService getFiltersMS();
    IRadioStationManagementService getRadioStationMS();
    ISongManagementService getSongMS();
    INetworkManagementService getNetworkMS();
    PropertiesManagementService getPropertiesMS();
    PropertiesManagementService getPropertiesMS(Handler handler);
    SynchronizeManagementService getSynchronizeMS();
}
