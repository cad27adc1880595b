package pl.zensalia.wiznet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start i wyszukiwanie przez broadcast, dwie atrapy na loopback.
 */
public class WyszukiwanieTest {
    /**
     * MACs of both instances; a full search is expected to find exactly this set.
     */
    private static final Set<String> MACI = Set.of("00-08-DC-00-00-01", "00-08-DC-00-00-02");
    private static AtrapaWIZ100SR a1, a2;

    @BeforeClass
    public static void start() throws Exception{
        a1 = new AtrapaWIZ100SR("00-08-DC-00-00-01", "127.0.0.2");
        a2 = new AtrapaWIZ100SR("00-08-DC-00-00-02", "127.0.0.3");
    }

    @AfterClass
    public static void stop(){
        a1.close();
        a2.close();
    }

    private static Set<String> maci(List<WIZnet> lista){
        Set<String> m = new HashSet<>();
        for(WIZnet w : lista) m.add(w.dajMAC());
        return m;
    }

    @Test
    public void mainPokazujeMacIpIPort() throws Exception{
        ByteArrayOutputStream wyjscie = new ByteArrayOutputStream();
        PrintStream stare = System.out;
        System.setOut(new PrintStream(wyjscie, true));
        try{
            WIZnet.main(new String[0]);
        }finally{
            System.setOut(stare);
        }
        String s = wyjscie.toString().trim();
        // Either instance may answer first, so both lines are accepted. MAC bytes appear in
        // unpadded lower-case hex, and port 5000 is the one the instance puts in record bytes 23
        // and 24.
        assertTrue(s, s.equals("WIZnet (0-8-dc-0-0-1-) na /127.0.0.2:5000")
                || s.equals("WIZnet (0-8-dc-0-0-2-) na /127.0.0.3:5000"));
    }

    @Test
    public void mainGdyKartaPodajeNajpierwIPv6() throws Exception{
        // Bez -Djava.net.preferIPv4Stack=true Java podaje najpierw adres IPv6 karty.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", "target/classes", "pl.zensalia.wiznet.WIZnet").redirectErrorStream(true).start();
        // Reading until the child closes its output also waits for it to finish.
        String s = new String(p.getInputStream().readAllBytes()).trim();
        assertTrue(s, s.startsWith("WIZnet (0-8-dc-0-0-"));
    }

    @Test
    public void szukajWszedzieSluchaczSlyszyKazdy() throws Exception{
        List<WIZnet> uslyszane = new ArrayList<>();
        // The listener gets each found module as the event's new value, and the list must match in
        // content and order.
        List<WIZnet> lista = WIZnet.szukaj(500, e -> uslyszane.add((WIZnet)e.getNewValue()));
        assertEquals(MACI, maci(lista));
        assertEquals(lista, uslyszane);
    }

    @Test
    public void szukajWracaPoSluchaczu() throws Exception{
        // Limit mija, gdy słuchacz jeszcze działa: szukaj czeka na niego, nie przerywa go.
        boolean[] skonczyl = {false};
        // skonczyl is an array so the lambda can set it.
        WIZnet.szukaj(300, e -> {
            try{ Thread.sleep(350); skonczyl[0] = true; }catch(InterruptedException ie){}
        }, "lo");
        assertTrue(skonczyl[0]);
    }

    @Test
    public void szukajNaNazwanymInterfejsieZLimitem() throws Exception{
        assertEquals(MACI, maci(WIZnet.szukaj(500, null, "lo")));
        // The last argument caps the result at one module even though two answer.
        assertEquals(1, WIZnet.szukaj(500, null, "lo", 1).size());
        // An unknown interface gives an empty list, not an exception.
        assertTrue(WIZnet.szukaj(500, null, "nie0").isEmpty());
    }

    @Test
    public void szukajPierszyNaNazwanymIDowolnym() throws Exception{
        assertTrue(MACI.contains(WIZnet.szukajPierszy(500, "wiz0").dajMAC()));
        // A null interface name searches on any interface.
        assertTrue(MACI.contains(WIZnet.szukajPierszy(500, null).dajMAC()));
        // wiz1 nie ma adresu, więc nie ma z czego szukać.
        assertNull(WIZnet.szukajPierszy(500, "wiz1"));
    }

    @Test
    public void anulujKonczySzukanieIZwalniaPort() throws Exception{
        Thread szukanie = new Thread(() -> {
            try{ WIZnet.szukaj(20000, null, "lo"); }catch(Exception e){}
        });
        szukanie.start();
        Thread.sleep(500);
        // Cancels from this thread while the search, with its 20 s limit, still waits.
        WIZnet.anuluj(1000);
        szukanie.join(2000);
        assertFalse(szukanie.isAlive());
        new DatagramSocket(5001, InetAddress.getByName("127.0.0.1")).close();
    }
}
