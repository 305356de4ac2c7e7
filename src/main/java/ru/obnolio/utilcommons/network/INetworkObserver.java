package ru.obnolio.utilcommons.network;

public interface INetworkObserver {

    void setNetworkAvailable(boolean available);
}
