package com.brinelin.server;

/**
 * Runs in a process of its own, for the jobs that end the program: starts the token server as
 * main does behind the licence check (the server of the asterisk_ip row known, its AMI connection
 * not made), then sends each argument as a token from one client and prints every packet back.
 */
public class TokenProcess {

    public static void main(String[] args) throws Exception {
        SocketMainClass.LoggerClass.LoggerConfigure();
        SocketMainClass connector = new SocketMainClass();
        SocketMainClass.techPortalURL = new SQLManipulation().getPortalLicense()[0];
        connector.init();
        SocketMainClass.Servers_map.put(Harness.IP, connector);
        Harness.Client client = new Harness.Client() {
            @Override
            public void onMessage(String message) {
                System.out.println("PACKET " + message);
            }
        };
        for (String token : args) {
            client.send(token);
            Thread.sleep(500);
        }
        Thread.sleep(60000);
    }
}
