package pl.zensalia.wiznet;

import static org.junit.Assert.*;

import java.net.InetAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Adres karty PC (wiz0, 10.9.8.1/24) i wolny adres modułu w jej podsieci.
 * Każdy test ma świeżą atrapę na 127.0.0.2.
 */
public class KartaTest {
    private AtrapaWIZ100SR atrapa;

    @Before
    public void start() throws Exception{
        atrapa = new AtrapaWIZ100SR("00-08-DC-00-00-0E", "127.0.0.2");
    }

    @After
    public void stop(){
        atrapa.close();
    }

    private static void maZgodneIP(WIZnet wiz) throws Exception{
        assertEquals(InetAddress.getByName("10.9.8.2"), wiz.ip);
        assertEquals(InetAddress.getByName("255.255.255.0"), wiz.maska);
        assertEquals(InetAddress.getByName("10.9.8.1"), wiz.brama);
    }

    @Test
    public void ipKarty() throws Exception{
        assertEquals(InetAddress.getByName("10.9.8.1"), WIZnet.szukajPierszy(500, "wiz0").ipKarty());
    }

    @Test
    public void ustawZgodneIPNaNazwanejKarcie() throws Exception{
        WIZnet wiz = WIZnet.szukajPierszy(500, "wiz0");
        // The named-card overload must throw with the exact message "Brak interfejsu <name>" for
        // an unknown name.
        wiz.ustawZgodneIP("wiz0");
        maZgodneIP(WIZnet.szukajPierszy(500, "wiz0"));
        try{
            wiz.ustawZgodneIP("nie0");
            fail();
        }catch(Exception e){
            assertEquals("Brak interfejsu nie0", e.getMessage());
        }
    }

    @Test
    public void ustawZgodneIPNaKarcieModulu() throws Exception{
        // Called with no card name; the expected result equals the wiz0 case because the module
        // was found through wiz0.
        WIZnet.szukajPierszy(500, "wiz0").ustawZgodneIP();
        maZgodneIP(WIZnet.szukajPierszy(500, "wiz0"));
    }
}
