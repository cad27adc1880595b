/*
 * Checks that ustawZgodneIPSys gives the wiz0 interface the module's address plus one, with the
 * module answered by an AtrapaWIZ100SR on 127.0.0.2. Each test builds the instance in start and
 * closes it in stop, so its UDP 1460 and TCP 1461 ports are free before the next instance binds
 * them.
 */
package pl.zensalia.wiznet;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Karta PC (wiz0) dostaje adres modułu plus jeden. Zmienia wiz0, więc ma własną JVM
 * i własną przestrzeń nazw sieci.
 */
public class KartaSysTest {
    private AtrapaWIZ100SR atrapa;

    @Before
    public void start() throws Exception{
        atrapa = new AtrapaWIZ100SR("00-08-DC-00-00-10", "127.0.0.2");
    }

    @After
    public void stop(){
        atrapa.close();
    }

    /**
     * NetworkInterface.getByName returns null for an absent interface, so a missing wiz0 fails
     * here with a NullPointerException, not an assertion.
     */
    private static void kartaMa(String adres) throws Exception{
        assertTrue(Collections.list(NetworkInterface.getByName("wiz0").getInetAddresses())
                .contains(InetAddress.getByName(adres)));
    }

    @Test
    public void kartaDostajeAdresModuluPlusJeden() throws Exception{
        WIZnet wiz = WIZnet.szukajPierszy(500, "wiz0");
        InetAddress maska = InetAddress.getByName("255.255.255.0");
        InetAddress brama = InetAddress.getByName("10.9.8.1");
        wiz.ustawieniaIP(InetAddress.getByName("10.9.8.20"), maska, brama);
        wiz.ustawZgodneIPSys("wiz0");
        kartaMa("10.9.8.21");
        // .254 zawija do .2, nie do adresu rozgłoszeniowego .255.
        wiz.ustawieniaIP(InetAddress.getByName("10.9.8.254"), maska, brama);
        wiz.ustawZgodneIPSys("wiz0");
        kartaMa("10.9.8.2");
        try{
            // The module is still reachable, so only the unknown interface name can cause this
            // failure.
            wiz.ustawZgodneIPSys("nie0");
            fail();
        }catch(Exception e){
            assertTrue(e.getMessage(), e.getMessage().startsWith("Niepowodzenie"));
        }
    }
}
