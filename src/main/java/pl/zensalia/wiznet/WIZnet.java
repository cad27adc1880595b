/*
 * Finds serial-to-Ethernet devices on the local network, reads each one's settings from a 163-byte
 * reply into the public fields, and writes changed settings back. Discovery either broadcasts a
 * four-byte FIND datagram from an interface's first IPv4 address and gathers IMIN replies from
 * port 1460, or opens a TCP connection to a known address on port 1461. Every device exchange runs
 * as a task on one shared daemon thread, and the caller waits on its Future with a timeout. The
 * static socket sc and Future wynik hold the one broadcast search that may run at a time, and
 * anuluj ends it. czytajUstawienia decodes buf into fields, the setters change fields, and ustaw
 * re-encodes them with zapiszUstawiania and sends them over the same kind of link the device was
 * found on.
 */
package pl.zensalia.wiznet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WIZnet {
    /**
     * One thread runs all tasks in order, so a task blocked in receive holds back every later
     * submit until it ends. This is why searches call anuluj first.
     */
    private static final ExecutorService silnik;
    private static final ThreadFactory fabryka;
    static {
        fabryka = Executors.defaultThreadFactory();
        // Daemon threads let the JVM exit while a task still waits on the network.
        silnik = Executors.newSingleThreadExecutor(r->{
            Thread th = fabryka.newThread(r);
            th.setDaemon(true);
            return th;
        });
    }
    private static final String IMIN = "IMIN";
    /**
     * Shared by every search. TCP writes advance its position, so szukaj rewinds it first; dpRozgl
     * uses only its backing array, so the position does not matter there.
     */
    private static final ByteBuffer FIND =ByteBuffer.wrap(new byte[]{'F','I','N','D'});
    /**
     * Selects the branch in ustaw: a DatagramSocket for a device found by broadcast, an
     * InetSocketAddress for one found by szukaj(ip, limit).
     */
    private Object lacze;//DatagramSocket lub InetSocketAddress
    private NetworkInterface ni;//na której NI?
    /**
     * The single broadcast socket, bound to port 5001. A second search cannot bind while it is
     * open, so each search first closes it through anuluj.
     */
    private static DatagramSocket sc=null;//Komunikat Brodcast
    /**
     * Future of the running broadcast task, which anuluj waits on and then clears.
     */
    private static Future<Boolean> wynik = null;
    
    public byte[] mac;//MAC urządzenia

    public InetAddress ip;
    public InetAddress maska;
    public InetAddress brama;
    public String haslo;//nieużywane
    public String wersja;//nieużywane
    public byte tryb_pracy;//klient serwer
    public int port;// port lokalny
    public int port_zdalny;//port zdalny do komunikacji tylko w trybie klient
    public InetAddress ip_zdalny;//ip zdalny do komunikacji tylko w trybie klient
    public int predkosc;
    public int parzystosc;
    public int bity_danych;
    public int bity_stopu;
    public int sterowanie;
    public byte znak;//nieużywane
    public int liczba;//nieużywane
    public int interwal;//czas oczekiwania przed wysłaniem
    public int nieaktywnosc;//tylko w trybie Serwer
    public byte Dbug;//nieużywane
    public int Ver;
    public byte dhcp;//IP statyczne/dynamiczne
    public byte udp;//nieużywane
    public byte conn;//nieużywane
    public byte DFlg;//1 - adres zdalny podany jako domena
    public InetAddress ip_dns;//tylko w trybie klient
    public String remote_host_domain;//tylko w trybie klient//max 32
    public byte sCfg;
    public byte[] sCfg_string;//nieużywane
    public String PPPoE_id;//nieużywane//32 byte/max 0x20
    public String PPPoE_password;//nieużywane//32 byte/max 0x20
    public byte EnP;//nieużywane
    public String conn_pass;//nieużywane
    
    
    /**
     * The device's 163-byte record: filled by the discovery reply, rewritten by zapiszUstawiania,
     * and on the TCP path of ustaw overwritten again by the device's answer.
     */
    private ByteBuffer buf;

    /**
     * Cached by toString on first use and never reset, so later field changes do not show in it.
     */
    private String opis;
    
    /**
     * Instances come only from the search methods, which always fill buf and the fields through
     * czytajUstawienia.
     */
    private WIZnet(){
    }
    
    /**
     * Looks the device up again by TCP at its current ip and compares MAC addresses. A timeout
     * gives a null result whose mac access throws; that and every other exception are caught, so
     * any failure yields false.
     */
    public boolean osiagalny(int limit){
        try{
            WIZnet znaleziony = szukaj(this.ip, limit);
            return Arrays.equals(mac, znaleziony.mac);
        }catch(Exception e){
        }
        return false;
    }
    
    /**
     * The values 0 and 2 are the ones trybKlient and trybSerwer set.
     */
    public String tryb_pracy(){
        switch (tryb_pracy){
            case 0: return "Klient";
            case 1: return "Mieszany";
            case 2: return "Serwer";
            default: return "!niepoprawny";
        }
    }
    
    /**
     * Connects to port 1461, sends FIND, reads exactly 163 bytes and requires IMIN at the start. A
     * timeout returns null, a failure inside the task is rethrown wrapped in Exception, and any
     * other exception is printed and also gives null.
     */
    public static WIZnet szukaj(InetAddress ip, int limit) throws Exception{
        SocketChannel sc = SocketChannel.open();
        WIZnet wiz = null;
        try{
            // Blocking mode makes connect and read wait. The read loop below fills all 163 bytes
            // because TCP may deliver the reply in pieces.
            sc.configureBlocking(true);
            InetSocketAddress isadd = new InetSocketAddress(ip, 1461);
            Future<WIZnet> wynik = silnik.submit(()->{
                sc.connect(isadd);
                ByteBuffer buf = ByteBuffer.allocate(163);
                // A previous write left FIND's position at its end; without the rewind nothing
                // would be sent.
                FIND.rewind();
                sc.write(FIND);
                while(buf.remaining()>0) sc.read(buf);
                buf.rewind();
                if(!IMIN.equals(new String(buf.array(),0, 4)))
                    throw new Exception("Zła odpowiedz");
                WIZnet w = new WIZnet();
                w.buf = buf;
                w.czytajUstawienia();
                // An InetSocketAddress here sends a later ustaw down the TCP branch.
                w.lacze = isadd;
                return w;
            });
            wiz = wynik.get(limit, TimeUnit.MILLISECONDS);
        }catch(TimeoutException e){
        }catch(ExecutionException ee){
            throw new Exception("Niepowodzenie", ee);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            // Closing the channel also makes a task still blocked in connect or read after a
            // timeout fail, which frees the executor thread.
            try{sc.close();}catch(Exception e){}
        }
        return wiz;
    }
    
    /**
     * Tries interfaces in enumeration order (all of them when nazwaNI is null) and stops at the
     * first that answers. Nlimit 1 ends that interface's receive loop after one device. Each
     * interface may take up to limit ms, and null means no device anywhere.
     */
    public static WIZnet szukajPierszy(int limit, String nazwaNI) throws Exception{
        Enumeration<NetworkInterface> NI = NetworkInterface.getNetworkInterfaces();
        while(NI.hasMoreElements()){
            NetworkInterface ni = NI.nextElement();
            if(nazwaNI==null || ni.getName().equals(nazwaNI)){
                List<WIZnet> lista = szukaj(limit, null, ni, 1);
                if(!lista.isEmpty()){
                    return lista.get(0);
                }
            }
        }
        return null;
    }
    
    /**
     * Searches every interface in turn with no count cap, so the total wait can reach limit ms per
     * interface. The listener hears of each device as it arrives.
     */
    public static List<WIZnet> szukaj(int limit, PropertyChangeListener sluchacz) throws Exception{
        List<WIZnet> lista = new ArrayList<>();
        Enumeration<NetworkInterface> NI = NetworkInterface.getNetworkInterfaces();
        while(NI.hasMoreElements()){
            lista.addAll(szukaj(limit, sluchacz, NI.nextElement(), -1));
        }
        return lista;
    }
    
    public static List<WIZnet> szukaj(int limit, PropertyChangeListener sluchacz, String nazwaNI) throws Exception{
        return szukaj(limit, sluchacz, nazwaNI, -1);
    }
    
    /**
     * Searches only the first interface with exactly this name. An unknown or null name matches
     * nothing and gives an empty list.
     */
    public static List<WIZnet> szukaj(int limit, PropertyChangeListener sluchacz, String nazwaNI, int Nlimit) throws Exception{
        List<WIZnet> lista = new ArrayList<>();
        Enumeration<NetworkInterface> NI = NetworkInterface.getNetworkInterfaces();
        while(NI.hasMoreElements()){
            NetworkInterface ni = NI.nextElement();
            if(ni.getName().equals(nazwaNI)){
                lista.addAll(szukaj(limit, sluchacz, ni, Nlimit));
                break;
            }
        }
        return lista;
    }
    /**
     * @param Nlimit
     * limit wyszukanych modułów
     */
    public static List<WIZnet> szukaj(int Tlimit, 
                                      PropertyChangeListener sluchacz,
                                      NetworkInterface ni, 
                                      int Nlimit) 
                                      throws Exception{
        // Broadcasts FIND from the interface's first IPv4 address and adds every reply from port
        // 1460 that starts with IMIN. The receive loop ends after Tlimit ms with no reply, after
        // Nlimit devices when Nlimit is positive, or when the socket is closed; the caller waits
        // at most Tlimit ms overall and returns what has been gathered by then.
        List<WIZnet> lista = new ArrayList<>();
        // Ends any earlier search so that port 5001 and the executor thread are free. Otherwise
        // the bind below would fail and the new task would queue behind the old one.
        anuluj(1000);
        try{
            InterfaceAddress ia=null;
            {
                if(ni!=null){
                    for(InterfaceAddress a : ni.getInterfaceAddresses()){
                        // Only the first IPv4 address of the interface is used for binding. An
                        // interface with none yields an empty list.
                        if(a.getAddress() instanceof Inet4Address){
                            ia = a;
                            // A bind failure propagates to the caller after the finally block runs
                            // anuluj.
                            sc = new DatagramSocket(5001, ia.getAddress());
                            break;
                        }
                    }
                }
            }
            // Returning here still runs the finally block.
            if(ia==null)
                return lista;
            // The task keeps its own reference, because anuluj may set the static sc to null while
            // the task still uses the socket.
            DatagramSocket SC = sc;
            DatagramPacket p = dpRozgl(null);
            Callable<Boolean> zadanie = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    try{
                        SC.setBroadcast(true);
                        SC.send(p);
                        while(true){//czekam na odpowiedź
                            // A new buffer per packet, so each device found owns its own record.
                            ByteBuffer buf = ByteBuffer.allocate(163);
                            DatagramPacket p = new DatagramPacket(buf.array(), 163);
                            // The timeout limits the gap between replies, not the whole loop.
                            // Steady replies keep it going until the caller's wait ends and anuluj
                            // closes the socket.
                            SC.setSoTimeout(Tlimit);
                            SC.receive(p);
                            if(p.getPort()==1460){
                                byte[] data = p.getData();
                                String prod = new String(data, 0, 4);
                                if(IMIN.equals(prod)){
                                    WIZnet wiz = new WIZnet();
                                    wiz.buf = buf;
                                    // The found device keeps this search socket only so that ustaw
                                    // picks the broadcast branch; the socket is closed once the
                                    // search ends.
                                    wiz.lacze = SC;
                                    wiz.ni = ni;
                                    wiz.czytajUstawienia();
                                    lista.add(wiz);
                                    if(sluchacz != null) {
                                        // Called on the executor thread with the anonymous
                                        // Callable as source, null as old value and the device as
                                        // new value. A slow listener delays further receives.
                                        sluchacz.propertyChange(
                                            new PropertyChangeEvent(this, "WIZnet", null, wiz));
                                    }
                                    if(Nlimit>0 && lista.size()>=Nlimit) break;
                                }
                            }
                        }//dopóki coś się dzieje...
                    }catch(Exception E){
                        SC.disconnect();
                        SC.close();
                    }
                    return true;
                }
            };//odbieraj...
            wynik = silnik.submit(zadanie);
            // A TimeoutException here is ignored, so the caller gets the devices found within
            // Tlimit.
            wynik.get(Tlimit, TimeUnit.MILLISECONDS);
        }catch(TimeoutException te){
        }catch(ExecutionException ee){
            throw new Exception("Niepowodzenie", ee);
        }finally{
            // The executor thread may still be adding to lista. Closing the socket and waiting up
            // to 200 ms lets it end before the list is returned.
            anuluj(200);
        }
        return lista;
    }
    
    /**
     * Closing sc unblocks a receive pending on it, so the task ends by itself. A task still
     * running after limit is cancelled, and cancel(true) interrupts it. A search that is woken this
     * way calls anuluj itself, so the calls take turns rather than clear sc under each other.
     */
    public static synchronized void anuluj(int limit){
        // Closing first makes a pending receive fail at once, so the wait below usually ends
        // early. Clearing sc lets the next search bind port 5001 again.
        if(sc!=null){
            sc.close();
            sc.disconnect();
            sc=null;
        }
        if(wynik!=null){
            // Waits up to limit ms; on timeout or failure the task is cancelled with interruption.
            // wynik is cleared in either case.
            try{ wynik.get(limit, TimeUnit.MILLISECONDS); }
            catch(Exception e){ wynik.cancel(true); }
            wynik = null;
        }
    }
    
    /**
     * Builds the four-byte FIND packet over FIND's backing array. A null argument sends it to the
     * limited broadcast address on port 1460, any other address to that address.
     */
    private static DatagramPacket dpRozgl(InetSocketAddress isa) throws UnknownHostException{
        DatagramPacket p = new DatagramPacket(FIND.array(), 4);
        if(isa==null){
            p.setAddress(InetAddress.getByName("255.255.255.255"));
            p.setPort(1460);
        }
        else{
            p.setSocketAddress(isa);
        }
        return p;
    }
    
    /**
     * Rewrites buf from offset 0 in the layout czytajUstawienia reads, with SETT in place of the
     * IMIN header: MAC at 4, mode at 10, IP at 11, mask at 15, gateway at 19 and so on to the last
     * byte at 162. mac must have 6 bytes and the address fields must be set, or the offsets shift
     * or a null throws.
     */
    private void zapiszUstawiania(){
        buf.rewind();
        buf.put("SETT".getBytes(), 0, 4);
        buf.put(mac);//MAC=6
        buf.put(tryb_pracy);//Tryb_pracy
        buf.put(ip.getAddress(), 0, 4);//IP
        buf.put(maska.getAddress(),0,4);
        buf.put(brama.getAddress(), 0, 4);//GwAddress
        // putChar writes two big-endian bytes and keeps only the low 16 bits, so port 5000 becomes
        // 0x13 0x88, and 70000 would be stored as 4464.
        buf.putChar((char)port);//Local_Port
        buf.put(ip_zdalny.getAddress(), 0, 4);//IP_ZDALNE
        buf.putChar((char)port_zdalny);//port zdalny
        // The codes mirror czytajUstawienia. Any rate not listed, 115200 included, is written as
        // 0xFF, which reads back as 115200.
        switch(predkosc){
            case 1200:
                buf.put((byte)0xA0);
                break;
            case 2400:
                buf.put((byte)0xD0);
                break;
            case 4800:
                buf.put((byte)0xE8);
                break;
            case 9600:
                buf.put((byte)0xF4);
                break;
            case 19200:
                buf.put((byte)0xfa);
                break;
            case 38400:
                buf.put((byte)0xFD);
                break;
            case 57600:
                buf.put((byte)0xFE);
                break;
            case 230400:
                buf.put((byte)0xBB);
                break;
            default:
                buf.put((byte)0xFF);//115200
        }
        buf.put((byte)bity_danych);
        buf.put((byte)parzystosc);
        buf.put((byte)bity_stopu);
        buf.put((byte)sterowanie);
        buf.put(znak);
        buf.putChar((char)liczba);
        buf.putChar((char) interwal);
        buf.putChar((char)nieaktywnosc);//Inactive
        buf.put(Dbug);//nieużywane
        buf.putChar((char)Ver);
        
        buf.put(dhcp);
        buf.put(udp);
        buf.put(conn);
        buf.put(DFlg);
        buf.put(ip_dns.getAddress(), 0, 4);
        //Nazwa hosta zdalnego dla trybu klient, len:32
        int i = 32;
        if(remote_host_domain!=null){
            i = 32 - remote_host_domain.length();
            if(i<0){
                buf.put(remote_host_domain.getBytes(), 0, 32);
            }else{
                buf.put(remote_host_domain.getBytes());
            }
        }
        
        while(i-->0) buf.put((byte)0);
        buf.put(sCfg);
        // The same cut-or-pad rule for the 3-byte sCfg_string.
        i=3;
        if(sCfg_string!=null){
            i = 3 - sCfg_string.length;
            if(i<0){
                buf.put(sCfg_string, 0, 3);
            }else{
                buf.put(sCfg_string);
            }
        }
        while(i-->0) buf.put((byte)0);
        
        i = 32;
        if(PPPoE_id!=null){
            i = 32 - PPPoE_id.length();
            if(i<0){
                buf.put(PPPoE_id.getBytes(), 0, 32);
            }else{
                buf.put(PPPoE_id.getBytes());
            }
        }
        while(i-->0) buf.put((byte)0);
        
        i = 32;
        if(PPPoE_password!=null){
            i = 32 - PPPoE_password.length();
            if(i<0){
                buf.put(PPPoE_password.getBytes(), 0, 32);
            }else{
                buf.put(PPPoE_password.getBytes());
            }
        }
        
        while(i-->0) buf.put((byte)0);

        buf.put(EnP);
        // The same rule with an 8-byte width for conn_pass.
        i=8;
        if(conn_pass!=null){
            i = 8 - conn_pass.length();
            if(i<0){
                buf.put(conn_pass.getBytes(), 0, 8);
            }else{
                buf.put(conn_pass.getBytes());
            }
        }

        while(i-->0) buf.put((byte)0);
    }
    
    /**
     * Decodes buf at fixed offsets. Two-byte values are read big-endian and unsigned by getChar,
     * so 0x13 0x88 at offset 23 gives port 5000. An unknown baud code throws
     * IllegalArgumentException; in a broadcast search that ends the whole receive loop.
     */
    private void czytajUstawienia() 
    throws UnknownHostException{
        buf.rewind();
        byte[] data = buf.array();
        mac = new byte[6];
        System.arraycopy(data, 4, mac, 0, 6);
        tryb_pracy = data[10];
        byte[] t = new byte[4];
        System.arraycopy(data, 11, t, 0, 4);
        ip = InetAddress.getByAddress(t);
        System.arraycopy(data, 15, t, 0, 4);
        maska = InetAddress.getByAddress(t);
        System.arraycopy(data, 19, t, 0, 4);
        brama = InetAddress.getByAddress(t);
        port = buf.getChar(23);
        System.arraycopy(data, 25, t, 0, 4);
        ip_zdalny = InetAddress.getByAddress(t);
        port_zdalny = buf.getChar(29);
        switch(data[31]&0xFF){
            case 0xA0:
                predkosc = 1200;
                break;
            case 0xD0:
                predkosc = 2400;
                break;
            case 0xE8:
                predkosc = 4800;
                break;
            case 0xF4:
                predkosc = 9600;
                break;
            case 0xfa:
                predkosc = 19200;
                break;
            case 0xFD:
                predkosc = 38400;
                break;
            case 0xFE:
                predkosc = 57600;
                break;
            case 0xff:
                predkosc = 115200;
                break;
            case 0xBB:
                predkosc = 230400;
                break;
            default:
                throw new IllegalArgumentException();
        }
        bity_danych = data[32];
        parzystosc = data[33];
        bity_stopu = data[34];
        sterowanie = data[35];
        znak = data[36];
        liczba = buf.getChar(37);
        interwal = buf.getChar(39);
        nieaktywnosc = buf.getChar(41);
        Dbug = data[43];
        Ver = buf.getChar(44);
        
        dhcp = data[46];
        udp = data[47];
        conn = data[48];
        DFlg = data[49];
        System.arraycopy(data, 50, t, 0, 4);
        ip_dns = InetAddress.getByAddress(t);
        // trim drops the zero padding written by zapiszUstawiania, since String.trim removes
        // characters up to and including space.
        remote_host_domain = new String(data, 54, 32).trim();
        
        sCfg = data[86];
        // Allocated on the first read and reused by later ones.
        if(sCfg_string==null){
            sCfg_string = new byte[3];
        }
        System.arraycopy(data, 87, sCfg_string, 0, 3);
        
        PPPoE_id = new String(data, 90, 32).trim();
        PPPoE_password = new String(data, 122, 32).trim();
        
        EnP = data[154];
        conn_pass = new String(data, 155, 8).trim();
    }

    /**
     * Encodes the fields into buf and sends them. On the broadcast path the record goes to port
     * 1460 from a new socket on port 5001, and the code waits for a 163-byte SETC reply from port
     * 1460. On the TCP path the record goes over a new connection, and the 163-byte answer must
     * start with SETC. Only the wait is bounded by limit; a missed deadline throws
     * TimeoutException to the caller.
     */
    public void ustaw(int limit) throws Exception{
        zapiszUstawiania();
        if(lacze instanceof DatagramSocket){
            //Wysyłanie ustawień...
            anuluj(1000);//anuluj czekanie
            Thread.sleep(5000);
            DatagramSocket stare = (DatagramSocket)lacze;
            stare.disconnect();
            System.out.println("NI:"+ni);
            // ipKarty needs ni, which only broadcast-found devices carry.
            DatagramSocket ds = 
                    new DatagramSocket(
                            5001,
                            ipKarty());
            try{
                Future<Boolean> ustawF = silnik.submit(()->{
                    DatagramPacket p = new DatagramPacket(buf.array(), 163);
                    p.setAddress(InetAddress.getByName("255.255.255.255"));
                    p.setPort(1460);
                    ds.setBroadcast(true);
                    ds.send(p);
                    
                    p = new DatagramPacket(new byte[163], 163);
                    // The socket has no receive timeout, so only the caller's limit bounds this
                    // loop, and the close in finally then makes the blocked receive fail.
                    do{
                        ds.receive(p);
                    }while(p.getPort()!=1460 || 
                          p.getLength()!=163 || 
                          !"SETC".equals(new String(p.getData(),0, 4)));
                    
                    lacze = ds;

                    return true;
                });
                ustawF.get(limit, TimeUnit.MILLISECONDS);
            }finally{
                if(ds!=null){
                    ds.close();
                }
            }
        }else{
            InetSocketAddress sa = (InetSocketAddress)lacze;
            // try-with-resources closes the channel even after a timeout, which also stops a task
            // still blocked on it.
            try(SocketChannel sc = SocketChannel.open()){
                Future<Boolean> wynik = silnik.submit(()->{
                    sc.connect(sa);
                    buf.rewind();
                    sc.write(buf);
                    // buf is reused for the answer, so the record just sent is replaced by what
                    // the device returns.
                    buf.rewind();
                    while(buf.remaining()>0) sc.read(buf);
                    buf.rewind();
                    if(!"SETC".equals(new String(buf.array(),0, 4)))
                        throw new Exception("Nieprawidłowa odpowiedz");

                    System.out.println("Ustawiono na "+sa);
                    return true;
                });
                wynik.get(limit, TimeUnit.MILLISECONDS);
            }
        }
    }
    
    /**
     * Applies one fixed static address, mask and gateway through the three-argument form; nothing
     * reaches the device until ustaw.
     */
    public void ustawieniaIP() throws UnknownHostException{
        ustawieniaIP(InetAddress.getByName("192.168.168.125"), 
                InetAddress.getByName("255.255.255.0"), 
                InetAddress.getByName("192.168.168.1"));
    }
    
    /**
     * Also switches to static addressing by clearing dhcp.
     */
    public void ustawieniaIP(InetAddress ip, InetAddress maska, InetAddress brama){
        this.ip = ip;
        this.maska = maska;
        this.brama = brama;
        this.dhcp = 0;
    }
    
    /**
     * The stored IP fields stay as they are and are still written by zapiszUstawiania.
     */
    public void ustawianiaIPAuto(){
        this.dhcp=1;
    }
    
    public void trybSerwer(int port){
       this.tryb_pracy = 2;
       this.port = port;
    }
    
    /**
     * Clearing DFlg and the domain makes zapiszUstawiania write 32 zero bytes for the host name.
     */
    public void trybKlient(InetAddress ip_zdalny, int port_zdalny){
        this.DFlg = 0;
        this.remote_host_domain = null;
        this.tryb_pracy = 0;
        this.ip_zdalny = ip_zdalny;
        this.port_zdalny = port_zdalny;
    }
    
    /**
     * ip_zdalny is left unchanged; DFlg 1 marks the target as a domain name resolved through dns.
     */
    public void trybKlient(String domena, InetAddress dns, int port_zdalny){
        this.DFlg = 1;
        this.ip_dns = dns;
        this.remote_host_domain = domena;
        this.tryb_pracy = 0;
        this.port_zdalny = port_zdalny;
    }

    public void ustawieniaUART(){
        // 115200 baud, 8 data bits, parity 0, 1 stop bit, flow control 0.
        ustawieniaUART(115200, 8, 0, 1, 0);
    }
    
    public void ustawieniaUART(int predkosc, 
            int bity_danych, 
            int parzystosc, 
            int bity_stopu, 
            int sterowanie){
        this.predkosc = predkosc;
        this.bity_danych = bity_danych;
        this.parzystosc = parzystosc;
        this.bity_stopu = bity_stopu;
        this.sterowanie = sterowanie;
        // interwal is reset to 1 by every call. A rate outside the table in zapiszUstawiania is
        // sent as 115200.
        this.interwal = 1;
    }
    
    public boolean sprawdzMAC(byte[] mac0){
        // False when either array is null, otherwise byte-by-byte equality.
        if(mac0!=null && mac!=null){
            return Arrays.equals(mac0, mac);
        }
        return false;
    }
    
    /**
     * '-' is checked before ':', and a string with neither gives null. The group count is not
     * checked, so "0A-1B-2C-3D-4E-5F" gives 6 bytes while "0A-1B" gives 2.
     */
    public static byte[] dajMAC(String mac){
        if(mac==null) return null;
            if(mac.contains("-"))
                return dajMAC(mac.split("\\-"));
            else if(mac.contains(":"))
                return dajMAC(mac.split("\\:"));
            else
                return null;
    }
    
    /**
     * Each group is parsed as hex and masked to one byte, so "1FF" becomes 0xFF. Any group that
     * does not parse makes the result null.
     */
    private static byte[] dajMAC(String[] mac){
        try{
            byte[] t = new byte[mac.length];
            for(int i=0;i<t.length;i++)
                t[i] = (byte)(Integer.parseInt(mac[i], 16)&0xFF);
            return t;
        }catch(Exception e){}
        return null;
    }
    
    /**
     * Uses '-' as the separator.
     */
    public String dajMAC(){
        return dajMAC(new StringBuilder(), null).toString();
    }
    
    /**
     * Two uppercase hex digits per byte, so 0x0A becomes "0A", with the separator only between
     * bytes. It appends to sb and returns it, and needs mac to be set.
     */
    public StringBuilder dajMAC(StringBuilder sb, String lacznik){
        if(lacznik==null) lacznik="-";
        for(int i=0;i<mac.length;i++){
            int v = 0xFF & mac[i];
            if(v<=0xF) sb.append("0");
            sb.append( Integer.toHexString(v).toUpperCase());
            if(i<mac.length-1) sb.append(lacznik);
        }
        return sb;
    }
    
    /**
     * First IPv4 address of ni in enumeration order, or null when there is none. ni must be set.
     */
    public InetAddress ipKarty(){
        Enumeration<InetAddress> adry = ni.getInetAddresses();
        if(adry.hasMoreElements()){
            InetAddress addr = adry.nextElement();
            while(adry.hasMoreElements() && !(addr instanceof Inet4Address)){
                addr = adry.nextElement();
            }
            if(addr instanceof Inet4Address){
                return addr;
            }
        }
        return null;
    }
    
    /**
     * Ustawia zgodne ip. ustaw() zaraz potem!
     */
    public void ustawZgodneIP()
    throws IOException, InterruptedException, Exception{
        ustawZgodneIP(null);
    }
    
    /**
     * Ustawia dla interfejsu karty sieciowej (potem o nią poczy WIZnet)
     * nazwa zgodne ip. ustaw() zaraz potem!
     */
    public void ustawZgodneIP(String nazwaI) 
    throws IOException, InterruptedException, Exception{
        // Uses ni when nazwaI is null. Starting from the host's own IPv4 address it steps the last
        // octet upward, wrapping from 254 to 2, and probes each with isReachable(1000). Host
        // x.y.z.253 tries x.y.z.254, then x.y.z.2, x.y.z.3 and so on. The first silent address
        // becomes the device IP, and ustaw(3000) sends it at once. A full cycle back to the host's
        // own octet ends without change after up to about 252 one-second probes.
        NetworkInterface lNI;
        if(nazwaI==null){
            lNI = ni;
        }else{
            lNI = NetworkInterface.getByName(nazwaI);
        }
        if(lNI==null) throw new Exception("Brak interfejsu "+nazwaI);
        if(!lNI.isUp()) throw new Exception(lNI.getDisplayName()+" nie jest gotowy");
        Enumeration<InetAddress> adry = lNI.getInetAddresses();
        if(adry.hasMoreElements()){
            InetAddress addr = adry.nextElement();
            while(adry.hasMoreElements() && !(addr instanceof Inet4Address)){
                addr = adry.nextElement();
            }
            if(addr instanceof Inet4Address){
                byte[] addrT = addr.getAddress();
                byte[] bramaT = Arrays.copyOf(addrT, addrT.length);
                // The gateway is the host's network with last octet 1.
                bramaT[bramaT.length-1] = 1;
                int a0 = 0xFF&addrT[addrT.length-1];
                int aI = a0;
                if(aI>=254)
                    aI=2;
                else aI++;
                while(a0!=aI){
                    addrT[addrT.length-1] = (byte)aI;
                    InetAddress addrI = InetAddress.getByAddress(addrT);
                    if(addrI.isReachable(1000)){
                        System.out.println(addrI.toString()+" zajęty IP");
                        if(aI>=254)
                            aI=2;
                        else aI++;
                        continue;
                    }else{
                        System.out.println(addrI.toString()+" wolny IP");
                        InterfaceAddress ia = null;
                        for(InterfaceAddress a : lNI.getInterfaceAddresses())
                            if(a.getAddress().equals(addr)) ia = a;
                        short np = ia.getNetworkPrefixLength();
                        byte[] maskaAddr = new byte[4];
                        if(np>=8) maskaAddr[0] = (byte)0xFF;
                        if(np>=16) maskaAddr[1] = (byte)0xFF;
                        if(np>=24) maskaAddr[2] = (byte)0xFF;
                        ustawieniaIP(InetAddress.getByAddress(addrT), 
                                InetAddress.getByAddress(maskaAddr),
                                InetAddress.getByAddress(bramaT) );
                        ustaw(3000);
                        return;
                    }
                }//gdy wracają do początku
            }else throw new IOException("Nieprawidłowy adres sieciowy");
        }//gdy niema adresu IP na karcie
    }
    
    /**
     * Jeżeli nie działa to trzeba ręczny odszukać nazwę windows i IP interfejsu
     * wywołać:
     * netsh interface ip set address name="nazwa windows interfejsu nr RS485" source=static addr=ip 0:2:0:26:86:0 mask=subnet dns=none
     */
    public void ustawZgodneIPSys(String nazwaIS)
    throws Exception, InterruptedException{
        // Gives this host an address next to the device's ip, with last octet plus one and 254
        // wrapping to 2, so device a.b.c.10 puts the host at a.b.c.11. On Windows the adapter name
        // comes from ipconfig output and netsh applies it; elsewhere ifconfig sets it and a
        // default route is added through the interface.
        String sys = System.getProperty("os.name");
        if(sys!=null && sys.contains("indows")){
            String l;
            NetworkInterface ni = NetworkInterface.getByName(nazwaIS);
            if(ni==null) 
                throw new Exception("Niema takiego interfejsu");
            System.out.println("NI name: "+nazwaIS+"; "+ni);
            String AdresIS = null;
            for(InterfaceAddress a : ni.getInterfaceAddresses())
                if(AdresIS==null && a.getAddress() instanceof Inet4Address)
                    AdresIS = a.getAddress().getHostAddress();
            System.out.println("NI IP adr: "+AdresIS);
            String nazwaWin = null;
            Process pr1 = Runtime.getRuntime().exec("ipconfig");
            BufferedReader br = new BufferedReader(new InputStreamReader(pr1.getInputStream()));
            while((l = br.readLine())!=null){
                System.out.println(l);
                // A line ending in ':' is an adapter header. After the first two tokens the rest
                // is rejoined with single spaces, because the tokenizer splits on both spaces and
                // colons; fewer than 3 tokens aborts.
                if(l.endsWith(":")){
                    StringTokenizer st = new StringTokenizer(l," :", false);
                    StringBuilder sb = new StringBuilder();
                    if(st.countTokens()<3) throw new Exception("Niepowodzenie");
                    st.nextToken();
                    st.nextToken();//"Karta Ethernet" or "Ethernet adapter"
                    sb.append(st.nextToken());
                    while(st.hasMoreTokens()){
                        sb.append(" ");
                        sb.append(st.nextToken());
                    }
                    nazwaWin = sb.toString();
                }
                // When the value after the first ':' equals the interface's IPv4 address, nazwaWin
                // holds the header seen most recently, the adapter that owns it. With no match it
                // ends as the last header in the output.
                if(!l.contains(":")) continue;
                String[] sp = l.split(":");
                if(sp==null || sp.length<=1) continue;
                if(sp[1].trim().equals(AdresIS)){
                    System.out.println("Ustawiam IP na "+nazwaWin);
                    break;
                }
            }
            br.close();
            System.out.println("Nazwa Windows: "+nazwaWin);
            StringBuilder sb = new StringBuilder("netsh interface ip set address name=\"");
            sb.append(nazwaWin).append("\"");
            byte[] add = ip.getAddress();
            if((add[add.length-1]&0xFF)>=254) 
                add[add.length-1] = 2;
            else add[add.length-1]++;
            sb.append(" source=static addr=").append(InetAddress.getByAddress(add).getHostAddress());
            sb.append(" mask=").append(maska.getHostAddress());
            sb.append(" gateway=none");
            System.out.println("\n\n=================================================\nexec:"+sb);
            Process pr = Runtime.getRuntime().exec(sb.toString());
            InputStream is = pr.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            sb = new StringBuilder();
            while((l = br.readLine())!=null){
                System.out.println(l);
                sb.append(l);
            }
            pr.waitFor();
            System.out.println("Wynik: "+pr.exitValue());
            // A non-zero exit throws with netsh's collected output as the message.
            if(pr.exitValue()!=0){
                throw new Exception(sb.toString());
            }
            // Waits 10 s after a successful change.
            Thread.sleep(10000);
        }
        else{
            StringBuilder sb = new StringBuilder("ifconfig ");
            sb.append(nazwaIS);
            byte[] add = ip.getAddress();
            if((add[add.length-1]&0xFF)>=254) 
                add[add.length-1] = 2;
            else add[add.length-1]++;
            sb.append(" ").append(InetAddress.getByAddress(add).getHostAddress());
            sb.append(" netmask ").append(maska.getHostAddress());
            sb.append(" up");
            System.out.println("exec:"+sb);
            Process pr = Runtime.getRuntime().exec(sb.toString());
            // A non-zero ifconfig exit aborts before the route command runs.
            if(pr.waitFor()!=0)
                throw new Exception("Niepowodzenie: "+sb);
            Process exec = Runtime.getRuntime().exec("route add -net 0.0.0.0 "+nazwaIS);
            exec.waitFor();
        }
    }
    
    @Override
    public String toString(){
        // Built once: Ver's high byte and low byte give the version, so 0x0103 shows as 1.3,
        // followed by the dashed MAC.
        if(opis==null){
            StringBuilder sb = new StringBuilder("WIZ100SR");
            sb.append(" ").append(Ver>>>8).append('.').append(Ver&0xFF);
            sb.append(" "); dajMAC(sb, null);
            opis = sb.toString();
        }
        return opis;
    }
    
    public static void main(String[] args) throws Exception{
        // Searches all interfaces with a 1000 ms wait each, then prints each MAC byte as unpadded
        // lowercase hex followed by '-', and the device's ip and local port.
        WIZnet wiz = szukajPierszy(1000, null);
        if(wiz==null){
            System.out.println("Nie znaleziono WIZnet");
            return;
        }
        System.out.print("WIZnet (");
        for(byte b : wiz.mac)
            System.out.print(Integer.toHexString(b&0xFF)+'-');
        System.out.println(") na "+wiz.ip+":"+wiz.port);
    }
    
}
