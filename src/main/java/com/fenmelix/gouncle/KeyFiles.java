package com.fenmelix.gouncle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/// Lecturas puntuales de los DOS ficheros de la llave y de los ficheros que la app reparte,
/// sin dar acceso al resto del directorio. Solo lectura.
public class KeyFiles extends ContentProvider {
    static final String AUTH = "com.fenmelix.gouncle.keyfiles";
    static final String KEY = "key/";
    /// Backups guardados: kept/<DID corto>/{public,enc_private}.toml.
    static final String KEPT = "kept/";
    /// Ficheros que la app REPARTE por su cuenta (backups, diagnóstico, QR): read-only, acotado a
    /// share/*.{txt,zip,png}.
    static final String SHARE = "share/";
    static final String[] NAMES = {"public.toml", "enc_private.toml"};

    static Uri uri(String path) {
        // The path is appended as given, so its segments must already be URI-safe, e.g.
        // uri("key/public.toml").
        return Uri.parse("content://" + AUTH + "/" + path);
    }

    /// El fichero concreto de una URI, o null: solo se reparte lo que sale de las listas de abajo.
    static File file(Context ctx, Uri uri) {
        java.util.List<String> seg = uri.getPathSegments();
        // An empty path gives "", which matches no allowed name and so returns null.
        String name = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        // Ficheros que la app reparte (backups, diag, QR): acotados por patrón
        if (seg.size() == 2 && SHARE.equals(seg.get(0) + "/")
                && name.matches("easyso-((did-)?backup(-[0-9a-f_]+)?\\.txt|diag(-[0-9a-f_]+)?\\.zip|qr-[0-9a-zA-Z_]+\\.png)")) {
            // read-only acotado a share/*, sin llegar a la clave
            File f = new File(new File(ctx.getFilesDir(), "share"), name);
            return f.exists() ? f : null;
        }
        // Only the two key files are served from key/ and kept/. Any other name stops here.
        if (!NAMES[0].equals(name) && !NAMES[1].equals(name)) return null;
        File f = null;
        // key/<name> maps to Home.of/key/<name>, and kept/<did>/<name> maps to
        // Home.of/backups/<did>/<name>. The <did> is limited to hex_hex, so no / or .. reaches the
        // path.
        if (seg.size() == 2 && "key".equals(seg.get(0))) {
            // la llave del ring activo (Home)
            f = new File(new File(Home.of(ctx), "key"), name);
        } else if (seg.size() == 3 && "kept".equals(seg.get(0))
                && seg.get(1).matches("[0-9a-f]+_[0-9a-f]+")) {
            // Backup guardado en la carpeta backups del ring activo
            f = new File(new File(new File(Home.of(ctx), "backups"),
                    seg.get(1)), name);
        }
        // A missing file returns null just like an unlisted one. Callers get FileNotFoundException
        // or a null cursor either way.
        return (f != null && f.exists()) ? f : null;
    }

    private File need(Uri uri) throws java.io.FileNotFoundException {
        File f = file(getContext(), uri);
        if (f == null) throw new java.io.FileNotFoundException(uri.getPath());
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Only mode "r" is accepted. Modes such as "w" and "rw" are refused before the file is
        // resolved.
        if (!"r".equals(mode)) throw new SecurityException("read only");
        return ParcelFileDescriptor.open(need(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /// El cursor mínimo que todo lector de OpenableColumns necesita.
    @Override public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        File f = file(getContext(), uri);
        // file() rejections get a null cursor, so query reveals no more than openFile does.
        if (f == null) return null;
        android.database.MatrixCursor c = new android.database.MatrixCursor(
                new String[] {android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
        c.addRow(new Object[] {f.getName(), f.length()});
        return c;
    }

    @Override public String getType(Uri uri) {
        String p = uri.getPath() == null ? "" : uri.getPath();
        // The type comes from the suffix alone, without resolving the file. The .toml key files
        // fall to text/plain.
        return p.endsWith(".zip") ? "application/zip" : p.endsWith(".png") ? "image/png" : "text/plain";
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new SecurityException("read only"); }
    @Override public int delete(Uri u, String s, String[] a) { throw new SecurityException("read only"); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new SecurityException("read only"); }
    @Override public boolean onCreate() { return true; }
}
