package com.fenmelix.gouncle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.TimeZone;

/// The node alive: the go.uncle binary as a separate PROCESS, supervised by a foreground service
/// that relaunches it when it dies.
public class NodeService extends Service {
    static final String CHANNEL = "node";
    static final String CALLS = "calls";
    static final String STOP = "com.fenmelix.gouncle.STOP";
    static final String RESTART = "com.fenmelix.gouncle.RESTART";
    /// Exit code of the binary when this DID already runs elsewhere.
    static final int EXIT_DUP = 3;

    private volatile Process proc;
    private volatile boolean stopping;
    private PowerManager.WakeLock wake;
    private Thread runner;
    private FileObserver ring;
    /// Beyond this size node.log goes to node.log.1 before the next start.
    static final long LOG_MAX = 4 * 1024 * 1024;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * This runs on every start, including STOP and RESTART. The runner.isAlive() check below keeps
     * a single supervising thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            // El STOP de la notificación para el nodo y quita la notificación del primer plano.
            stopNode();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // RESTART: mata el go.uncle actual; el bucle del worker lo relanza.
        if (intent != null && RESTART.equals(intent.getAction())) {
            Process p = proc;
            // Only the process dies. stopping stays false, so loop relaunches it after its 5 s
            // pause.
            if (p != null) p.destroy();
        }
        // This runs before the dup.txt check so that every start is in the foreground, even one
        // that only shows the warning.
        note();
        watchRing();
        // dup.txt: otro teléfono está andando ESTE DID; no se arranca el nodo, solo el aviso.
        if (new File(getFilesDir(), "dup.txt").exists()) {
            dupNote();
            // No runner starts, and the system will not recreate the service for this start.
            return START_NOT_STICKY;
        }
        if (runner == null || !runner.isAlive()) {
            // An earlier STOP or EXIT_DUP left this true, and the new loop would otherwise exit at
            // once.
            stopping = false;
            // Wake lock PARCIAL sin límite de tiempo: la CPU no duerme mientras el nodo corre.
            // Reference-counted off: se suelta a mano, una vez (stopNode o EXIT_DUP).
            if (wake == null) {
                wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "EasySo:node");
                // Because the lock is not reference-counted, repeated acquire() on later starts
                // still needs only the single release in stopNode or after EXIT_DUP.
                wake.setReferenceCounted(false);
            }
            wake.acquire();
            runner = new Thread(this::loop, "gouncle");
            runner.start();
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        if (ring != null) ring.stopWatching();
        stopNode();
        super.onDestroy();
    }

    private void stopNode() {
        // This is set before destroy() so the loop sees it once waitFor returns and does not
        // relaunch.
        stopping = true;
        Process p = proc;
        if (p != null) p.destroy();
        // Soltar el wake lock
        if (wake != null && wake.isHeld()) wake.release();
    }

    /// El supervisor dentro del worker: arranca el binario y, si muere, lo relanza.
    private void loop() {
        File home = getFilesDir();
        File log = new File(home, "node.log");
        String bin = getApplicationInfo().nativeLibraryDir + "/libgouncle.so";
        // Sin failover configurado
        new File(home, "bootstrappers.txt").delete();
        // SHA256SUMS de ESTE build: del asset a files/.
        try (InputStream in = getAssets().open("SHA256SUMS")) {
            // The file is replaced on every loop start, so files/ holds the SHA256SUMS of the
            // installed build. A failure is only logged.
            Files.copy(in, new File(home, "SHA256SUMS").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            Log.w("easyso", "SHA256SUMS: " + e);
        }
        // Cada arranque del servicio empieza con los logs limpios.
        log.delete();
        // Both logs are cleared once per runner thread. Relaunches inside the loop append to
        // node.log.
        new File(home, "node.log.1").delete();
        while (!stopping) {
            try {
                // Rotación ANTES de cada arranque
                if (log.length() > LOG_MAX) log.renameTo(new File(home, "node.log.1"));
                ProcessBuilder pb = new ProcessBuilder(bin, "-d", "1");
                pb.directory(home);
                // This is the same directory the FileObserver watches for RING and LOCKED.
                pb.environment().put("GOUNCLE_HOME", home.getAbsolutePath());
                // GOUNCLE_DATA_PATH: donde el binario guarda sus datos (RING y demás ficheros).
                pb.environment().put("GOUNCLE_DATA_PATH", home.getAbsolutePath());
                // La zona horaria del teléfono
                pb.environment().put("TZ", TimeZone.getDefault().getID());
                // stderr is merged into stdout, so both end up in node.log or /dev/null.
                pb.redirectErrorStream(true);
                // node.log solo con el interruptor LOG_ON; se lo pasamos también a go.uncle.
                if (new File(home, "LOG_ON").exists()) {
                    pb.environment().put("GOUNCLE_LOG", "1");
                    pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
                } else {
                    // Sin logs: salida a /dev/null.
                    pb.redirectOutput(new File("/dev/null"));
                }
                proc = pb.start();
                int code = proc.waitFor();
                // Any other exit code, including a crash or destroy(), leads to a relaunch unless
                // stopping is set.
                if (code == EXIT_DUP) {
                    // Dos teléfonos con el mismo DID: a este no se le relanza.
                    stopping = true;
                    // The loop ends here, so the node no longer needs the CPU awake.
                    if (wake.isHeld()) wake.release();
                    dupNote();
                }
            } catch (Exception ignored) {
            }
            // proc is cleared so RESTART and stopNode do not call destroy() on a process that has
            // already ended.
            proc = null;
            if (stopping) break;
            // The 5 s pause keeps a binary that dies at once from respawning in a tight loop;
            // stopping is checked again on the next pass.
            SystemClock.sleep(5000L);
        }
    }

    /// OTRO teléfono lleva ESTE DID: la notificación del servicio lo dice.
    private void dupNote() {
        NotificationManager mgr = getSystemService(NotificationManager.class);
        final String msg = "Stopped: this DID runs elsewhere";
        // Id 1 is the foreground notification's id, so this replaces its text instead of adding a
        // second notification.
        mgr.notify(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_note)
                .setContentTitle("EasySo")
                .setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /// RING = el aviso de llamada del binario ("voice|video <quién>"), borrado al acabar.
    /// Al escribirse sale una notificación de llamada con fullscreen intent; al borrarse se quita.
    /// LOCKED refresca la notificación del nodo.
    private void watchRing() {
        // There is one observer per service instance, and later starts reuse it.
        if (ring != null) return;
        File home = getFilesDir();
        ring = new FileObserver(home.getPath(),
                FileObserver.CLOSE_WRITE | FileObserver.DELETE) {
            @Override public void onEvent(int ev, String path) {
                // A write or a delete of LOCKED both refresh the node text, so it follows the file
                // either way.
                if ("LOCKED".equals(path)) note();
                if (!"RING".equals(path)) return;
                NotificationManager mgr = getSystemService(NotificationManager.class);
                // Deleting RING removes the call notification, id 2.
                if ((ev & FileObserver.DELETE) != 0) {
                    mgr.cancel(2);
                    return;
                }
                String line = "";
                try {
                    line = new String(Files.readAllBytes(
                            new File(home, "RING").toPath()), "UTF-8").trim();
                } catch (Exception ignored) {
                }
                // An unreadable or empty RING gives [""], shown as "Voice call from a friend".
                // "video x1" gives "Video call from x1".
                String[] parts = line.split(" ", 2);
                String text = ("video".equals(parts[0]) ? "Video" : "Voice") + " call from "
                        + (parts.length > 1 ? parts[1] : "a friend");
                // HIGH: heads-up
                mgr.createNotificationChannel(new NotificationChannel(CALLS,
                        "Calls", NotificationManager.IMPORTANCE_HIGH));
                // Request code 2 keeps this apart from note()'s code-0 intent for MainActivity.
                // PendingIntent matching ignores intent flags, so a shared code would return that
                // one, without NEW_TASK.
                PendingIntent open = PendingIntent.getActivity(NodeService.this, 2,
                        new Intent(NodeService.this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE);
                // fullscreen intent: lleva MainActivity al primer plano aunque la pantalla esté apagada.
                mgr.notify(2, new Notification.Builder(NodeService.this, CALLS)
                        .setSmallIcon(R.drawable.ic_note)
                        .setContentTitle("EasySo")
                        .setContentText(text + ": tap to answer")
                        .setCategory(Notification.CATEGORY_CALL)
                        .setContentIntent(open)
                        .setFullScreenIntent(open, true)
                        .setAutoCancel(true)
                        .setTimeoutAfter(60000) // una llamada que pasó deja de avisar
                        .build());
            }
        };
        ring.startWatching();
    }

    /// La notificación del servicio en primer plano, con el botón Stop. Si existe LOCKED, pide
    /// abrir la app y escribir la passphrase.
    private void note() {
        NotificationManager mgr = getSystemService(NotificationManager.class);
        mgr.createNotificationChannel(new NotificationChannel(
                CHANNEL, "EasySo node",
                NotificationManager.IMPORTANCE_LOW)); // LOW: tenerlo presente sin que pite
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Request code 1 keeps the Stop service intent distinct from the code-0 content intent.
        PendingIntent stopIt = PendingIntent.getService(this, 1,
                new Intent(this, NodeService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        boolean locked = new File(getFilesDir(), "LOCKED").exists();
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_note)
                .setContentTitle("EasySo")
                .setContentText(locked
                        ? "EasySo restarted: open it and type your passphrase"
                        : "Your node is on")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Stop", stopIt).build())
                .build();
        // From API 34, startForeground must be given a foreground service type; here that is
        // specialUse.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, n);
        }
    }
}
