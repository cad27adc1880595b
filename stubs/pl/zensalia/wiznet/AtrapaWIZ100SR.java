/*
 * Atrapa (stand-in) modułu WIZ100SR: nie jest to urządzenie ani jego oprogramowanie, tylko tyle,
 * ile WIZnet.java wysyła i czego oczekuje, do testów i do README.
 * Trzyma jeden 163-bajtowy rekord ustawień (układ: komentarz nad WIZnet.czytajUstawienia).
 * UDP 1460 na każdym adresie (SO_REUSEADDR, więc dwie atrapy mogą działać obok siebie) i TCP 1461
 * na podanym IP: "FIND" dostaje "IMIN" i rekord, "SETT" z jej MAC w bajtach 4-9 zmienia bajty
 * 10-162 i dostaje "SETC" i rekord; "SETT" dla innego MAC zostaje bez odpowiedzi.
 * Uruchomienie: java stubs/pl/zensalia/wiznet/AtrapaWIZ100SR.java <MAC> <IP> (do zabicia).
 */
package pl.zensalia.wiznet;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AtrapaWIZ100SR implements AutoCloseable {
    private final byte[] rekord = new byte[163];
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final Thread[] watki;

    public AtrapaWIZ100SR(String mac, String ip) throws IOException {
        String[] czesci = mac.split("[-:]");
        for(int i=0;i<6;i++)
            rekord[4+i] = (byte)Integer.parseInt(czesci[i], 16);
        InetAddress adres = InetAddress.getByName(ip);
        System.arraycopy(adres.getAddress(), 0, rekord, 11, 4);
        rekord[17] = rekord[16] = rekord[15] = (byte)0xFF;//maska 255.255.255.0
        rekord[23] = (byte)(5000>>8); rekord[24] = (byte)5000;//port
        rekord[31] = (byte)0xFF;//115200
        rekord[32] = 8;//bity danych
        rekord[34] = 1;//bity stopu
        rekord[44] = 1; rekord[45] = 2;//wersja 1.2
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(1460));
        tcp = new ServerSocket(1461, 50, adres);
        watki = new Thread[]{new Thread(this::sluchajUDP), new Thread(this::sluchajTCP)};
        for(Thread w : watki) w.start();
    }

    /**
     * Odpowiedź na zapytanie albo null, gdy nie ma odpowiedzi.
     */
    private synchronized byte[] odpowiedz(byte[] zapytanie, int dlugosc){
        String znacznik = new String(zapytanie, 0, Math.min(4, dlugosc), StandardCharsets.US_ASCII);
        if(dlugosc==4 && znacznik.equals("FIND")){
            System.arraycopy("IMIN".getBytes(StandardCharsets.US_ASCII), 0, rekord, 0, 4);
        }else if(dlugosc==163 && znacznik.equals("SETT")
                && Arrays.equals(zapytanie, 4, 10, rekord, 4, 10)){
            System.arraycopy(zapytanie, 10, rekord, 10, 153);
            System.arraycopy("SETC".getBytes(StandardCharsets.US_ASCII), 0, rekord, 0, 4);
        }else{
            return null;
        }
        return rekord.clone();
    }

    private void sluchajUDP(){
        byte[] dane = new byte[163];
        try{
            while(true){
                DatagramPacket p = new DatagramPacket(dane, dane.length);
                udp.receive(p);
                byte[] odp = odpowiedz(dane, p.getLength());
                if(odp!=null)
                    udp.send(new DatagramPacket(odp, odp.length, p.getSocketAddress()));
            }
        }catch(IOException e){//zamknięta
        }
    }

    private void sluchajTCP(){
        while(true){
            try(Socket s = tcp.accept()){
                DataInputStream we = new DataInputStream(s.getInputStream());
                byte[] dane = new byte[163];
                we.readFully(dane, 0, 4);
                int dlugosc = 4;
                if(new String(dane, 0, 4, StandardCharsets.US_ASCII).equals("SETT")){
                    we.readFully(dane, 4, 159);
                    dlugosc = 163;
                }
                byte[] odp = odpowiedz(dane, dlugosc);
                if(odp!=null)
                    s.getOutputStream().write(odp);
            }catch(IOException e){
                if(tcp.isClosed()) return;
            }
        }
    }

    /**
     * Zamyka oba porty i czeka na wątki, bo gniazdo zablokowane w accept zwalnia port dopiero po
     * wyjściu wątku: następna atrapa może wtedy od razu zająć te same porty.
     */
    @Override
    public void close(){
        udp.close();
        try{
            tcp.close();
            for(Thread w : watki) w.join();
        }catch(IOException | InterruptedException e){}
    }

    public static void main(String[] args) throws IOException {
        new AtrapaWIZ100SR(args[0], args[1]);
        System.out.println("Atrapa WIZ100SR "+args[0]+" na "+args[1]);
    }
}
