// Stand-in de l'hôte : remplace net.minecraft.network.Connection de Minecraft 1.21.1 (voir README).
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.function.Consumer;

/**
 * Connexion TCP à trames : {@code [longueur int][type octet][corps]}. L'envoi est sûr entre fils ; la lecture se
 * fait soit en direct ({@link #read}), soit sur un fil dédié ({@link #startReading}).
 */
public class Connection {
    // Types de trames (C→S : client vers serveur, S→C : serveur vers client).
    public static final int LOGIN = 1;          // C→S nom
    public static final int LOGIN_OK = 2;       // S→C uuid, dimension, position, distance de vue
    public static final int PAYLOAD = 3;        // les deux sens : id + octets du STREAM_CODEC
    public static final int POSITION = 4;       // C→S x, y, z
    public static final int CHUNK = 5;          // S→C dimension, x, z, sections
    public static final int FORGET_CHUNK = 6;   // S→C x, z
    public static final int BLOCK = 7;          // S→C position, id d'état
    public static final int TELEPORT = 8;       // S→C dimension, x, y, z
    public static final int MESSAGE = 9;        // S→C texte, barre d'action
    public static final int DISCONNECT = 10;    // les deux sens : raison
    public static final int BREAK_BLOCK = 11;   // C→S position

    private static final int MAX_FRAME = 32 * 1024 * 1024;

    /** Une trame reçue. */
    public record Frame(int type, FriendlyByteBuf body) {}

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private volatile boolean open = true;

    public Connection(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    public boolean isConnected() {
        return open && !socket.isClosed();
    }

    public SocketAddress getRemoteAddress() {
        return socket.getRemoteSocketAddress();
    }

    /** Envoie une trame dont le corps est écrit par {@code writer}. Faux si la connexion est fermée. */
    public boolean send(int type, Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf body = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(body);
        byte[] data = new byte[body.readableBytes()];
        body.readBytes(data);
        synchronized (out) {
            if (!isConnected()) {
                return false;
            }
            try {
                out.writeInt(data.length + 1);
                out.writeByte(type);
                out.write(data);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }
    }

    /** Lit la trame suivante (bloquant). */
    public Frame read() throws IOException {
        int length = in.readInt();
        if (length < 1 || length > MAX_FRAME) {
            throw new IOException("Trame de taille invalide : " + length);
        }
        int type = in.readUnsignedByte();
        byte[] data = new byte[length - 1];
        in.readFully(data);
        return new Frame(type, new FriendlyByteBuf(Unpooled.wrappedBuffer(data)));
    }

    /** Lit les trames sur un fil dédié jusqu'à la fermeture ; {@code onClose} reçoit la cause. */
    public void startReading(String threadName, Consumer<Frame> onFrame, Consumer<String> onClose) {
        Thread t = new Thread(() -> {
            String cause = "Connexion fermée";
            try {
                while (isConnected()) {
                    onFrame.accept(read());
                }
            } catch (EOFException e) {
                cause = "Connexion fermée par l'autre bout";
            } catch (IOException e) {
                cause = open ? "Erreur réseau : " + e.getMessage() : cause;
            } catch (RuntimeException e) {
                cause = "Trame illisible : " + e;
            } finally {
                close();
                onClose.accept(cause);
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        open = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // déjà fermée
        }
    }
}
