// Stand-in: the status callback of the OpenVPN app's remote API.
package de.blinkt.openvpn.api;

interface IOpenVPNStatusCallback {
    void newStatus(String uuid, String state, String message, String level);
}
