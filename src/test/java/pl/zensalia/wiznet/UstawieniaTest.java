package pl.zensalia.wiznet;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Szukanie po adresie, osiągalność, zmiana i wysyłanie ustawień, MAC i opis.
 * Każdy test ma świeżą atrapę na 127.0.0.2.
 */
public class UstawieniaTest {
    /**
     * The instance copies this MAC into record bytes 4-9, and it answers SETT only when the
     * request carries the same MAC there.
     */
    private static final String MAC = "00-08-DC-00-00-07";
    private AtrapaWIZ100SR atrapa;

    @Before
    public void start() throws Exception{
        atrapa = new AtrapaWIZ100SR(MAC, "127.0.0.2");
    }

    @After
    public void stop(){
        atrapa.close();
    }

    private static InetAddress ip(String adres) throws UnknownHostException{
        return InetAddress.getByName(adres);
    }

    /** Rekord, który trzyma atrapa, czytany wprost przez TCP "FIND". */
    private static byte[] rekordAtrapy() throws Exception{
        // TCP 1461 on the instance's IP. FIND returns IMIN followed by the record, 163 bytes in
        // all, so indexes into the result match the record layout.
        try(Socket s = new Socket("127.0.0.2", 1461)){
            s.getOutputStream().write("FIND".getBytes());
            return s.getInputStream().readNBytes(163);
        }
    }

    /** Moduł znaleziony przez broadcast, więc ustaw idzie przez UDP. */
    private static WIZnet znajdz() throws Exception{
        // assertNotNull makes a missing reply fail here instead of as a NullPointerException in
        // the caller.
        WIZnet wiz = WIZnet.szukajPierszy(500, "lo");
        assertNotNull(wiz);
        return wiz;
    }

    @Test
    public void szukajPoAdresie() throws Exception{
        WIZnet wiz = WIZnet.szukaj(ip("127.0.0.2"), 1000);
        assertEquals(MAC, wiz.dajMAC());
        assertEquals(ip("127.0.0.2"), wiz.ip);
        try{
            WIZnet.szukaj(ip("127.0.0.9"), 1000);
            fail();
        }catch(Exception e){
            assertEquals("Niepowodzenie", e.getMessage());
        }
    }

    @Test
    public void osiagalnyDopokiAdresOdpowiada() throws Exception{
        WIZnet wiz = WIZnet.szukaj(ip("127.0.0.2"), 1000);
        assertTrue(wiz.osiagalny(1000));
        wiz.ustawieniaIP(ip("127.0.0.9"), wiz.maska, wiz.brama);
        wiz.ustaw(1000);
        assertFalse(wiz.osiagalny(1000));
    }

    @Test
    public void ustawieniaIPStatyczneDomyslneIDhcp() throws Exception{
        WIZnet wiz = znajdz();
        wiz.ustawianiaIPAuto();
        wiz.ustaw(3000);
        // ustawianiaIPAuto sets the dhcp flag to 1; static settings below reset it to 0.
        assertEquals(1, znajdz().dhcp);
        wiz.ustawieniaIP(ip("127.0.0.5"), ip("255.255.0.0"), ip("127.0.0.1"));
        wiz.ustaw(3000);
        WIZnet nowy = znajdz();
        assertEquals(ip("127.0.0.5"), nowy.ip);
        assertEquals(ip("255.255.0.0"), nowy.maska);
        assertEquals(ip("127.0.0.1"), nowy.brama);
        assertEquals(0, nowy.dhcp);
        wiz.ustawieniaIP();
        wiz.ustaw(3000);
        nowy = znajdz();
        assertEquals(ip("192.168.168.125"), nowy.ip);
        assertEquals(ip("255.255.255.0"), nowy.maska);
        assertEquals(ip("192.168.168.1"), nowy.brama);
    }

    @Test
    public void trybPracy() throws Exception{
        WIZnet wiz = znajdz();
        // Client mode by IP leaves DFlg at 0; client mode by domain name sets DFlg to 1 and stores
        // the DNS server in ip_dns.
        wiz.trybKlient(ip("127.0.0.4"), 6000);
        wiz.ustaw(3000);
        WIZnet nowy = znajdz();
        assertEquals("Klient", nowy.tryb_pracy());
        assertEquals(ip("127.0.0.4"), nowy.ip_zdalny);
        assertEquals(6000, nowy.port_zdalny);
        assertEquals(0, nowy.DFlg);
        wiz.trybKlient("modul.lan", ip("127.0.0.1"), 6001);
        wiz.ustaw(3000);
        nowy = znajdz();
        assertEquals("Klient", nowy.tryb_pracy());
        assertEquals(1, nowy.DFlg);
        assertEquals("modul.lan", nowy.remote_host_domain);
        assertEquals(ip("127.0.0.1"), nowy.ip_dns);
        assertEquals(6001, nowy.port_zdalny);
        wiz.trybSerwer(5002);
        wiz.ustaw(3000);
        nowy = znajdz();
        assertEquals("Serwer", nowy.tryb_pracy());
        assertEquals(5002, nowy.port);
    }

    @Test
    public void ustawieniaUART() throws Exception{
        WIZnet wiz = znajdz();
        // Argument order is speed, data bits, parity, stop bits and flow control, as the
        // assertions below show.
        wiz.ustawieniaUART(9600, 7, 2, 2, 1);
        wiz.ustaw(3000);
        WIZnet nowy = znajdz();
        assertEquals(9600, nowy.predkosc);
        assertEquals(7, nowy.bity_danych);
        assertEquals(2, nowy.parzystosc);
        assertEquals(2, nowy.bity_stopu);
        assertEquals(1, nowy.sterowanie);
        wiz.ustawieniaUART();
        wiz.ustaw(3000);
        nowy = znajdz();
        assertEquals(115200, nowy.predkosc);
        assertEquals(8, nowy.bity_danych);
        assertEquals(0, nowy.parzystosc);
        assertEquals(1, nowy.bity_stopu);
        assertEquals(0, nowy.sterowanie);
        // 38400 ma w protokole kod 0xFD (0x100 - 115200/38400), jak 0xFE dla 57600.
        WIZnet tcp = WIZnet.szukaj(ip("127.0.0.2"), 1000);
        tcp.ustawieniaUART(38400, 8, 0, 1, 0);
        tcp.ustaw(1000);
        // Byte 31 holds the speed code; the instance starts it at 0xFF for 115200.
        assertEquals((byte)0xFD, rekordAtrapy()[31]);
        assertEquals(38400, WIZnet.szukaj(ip("127.0.0.2"), 1000).predkosc);
    }

    @Test
    public void ustawPrzezTCP() throws Exception{
        WIZnet wiz = WIZnet.szukaj(ip("127.0.0.2"), 1000);
        wiz.trybSerwer(5555);
        wiz.ustaw(1000);
        WIZnet nowy = WIZnet.szukaj(ip("127.0.0.2"), 1000);
        assertEquals(5555, nowy.port);
        assertEquals("Serwer", nowy.tryb_pracy());
    }

    @Test
    public void macJakoTekst() throws Exception{
        byte[] mac = {0x00, 0x08, (byte)0xDC, 0x0A, 0x0B, (byte)0xFF};
        // Hyphen or colon separators and either case are accepted; no separators or non-hex digits
        // give null.
        assertArrayEquals(mac, WIZnet.dajMAC("00-08-DC-0A-0B-FF"));
        assertArrayEquals(mac, WIZnet.dajMAC("00:08:dc:0a:0b:ff"));
        assertNull(WIZnet.dajMAC("0008DC0A0BFF"));
        assertNull(WIZnet.dajMAC("00-08-XY"));
        WIZnet wiz = znajdz();
        assertEquals(MAC, wiz.dajMAC());
        // The builder overload appends upper-case hex with the given separator after the existing
        // text.
        assertEquals("MAC 00:08:DC:00:00:07", wiz.dajMAC(new StringBuilder("MAC "), ":").toString());
        assertTrue(wiz.sprawdzMAC(WIZnet.dajMAC(MAC)));
        assertFalse(wiz.sprawdzMAC(mac));
        assertFalse(wiz.sprawdzMAC(null));
    }

    @Test
    public void opis() throws Exception{
        // Version 1.2 comes from record bytes 44 and 45, which the instance sets.
        assertEquals("WIZ100SR 1.2 " + MAC, znajdz().toString());
    }
}
