/*
 * Stand-in for the outside SDK's XConnection, which GameCanvas.requestPurchase
 * creates with no argument and uses only for an "sms" address. It is not the
 * SDK: it holds no connection and sends nothing.
 */
package unnamed;

public class XConnection {
}
