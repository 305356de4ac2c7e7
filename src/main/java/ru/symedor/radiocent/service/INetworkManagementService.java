/*
 * Contract for the network side of stations. It refreshes the station list, reporting through a
 * Handler, and resolves a station's stream URL, which may throw NetworkException. It also reports
 * updating and connectivity state and serves as an INetworkObserver.
 */
package ru.symedor.radiocent.service;

import android.os.Handler;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.exception.NetworkException;
import ru.obnolio.utilcommons.network.INetworkObserver;

public interface INetworkManagementService extends INetworkObserver {
    void updateRadioList(Handler handler);

    void realUpdateRadioList();

    String getRadioUrl(IRadioStation radioStation) throws NetworkException;

    void setUpdateStationHandler(Handler updateStationHandler);

    boolean isUpdating();

    boolean internetIsAvailable();
}
