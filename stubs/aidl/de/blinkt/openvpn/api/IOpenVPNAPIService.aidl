// Stand-in: the OpenVPN app's remote API, as far as ConnectActivity calls it.
package de.blinkt.openvpn.api;

import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    Intent prepare(String packageName);

    Intent prepareVPNService();

    void startVPN(String inlineConfig);

    void disconnect();

    void registerStatusCallback(IOpenVPNStatusCallback callback);
}
