/*
 * Keeps an installed copy of a web bundle current and serves files from it. refreshAsync allows
 * one check per minute and runs checkAndInstall on a background thread. checkAndInstall asks the
 * configured REST endpoint for the newest published row and skips it unless its bundle_version
 * beats the stored one. It then downloads the zip to the cache and requires the SHA-256 digest,
 * the pinned signer and the signature to match before install unpacks it. install extracts into
 * next-<version>, renames that to current, and only then records the version read by version().
 */
package com.eltetix.nutrition.coach;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads, verifies and installs a signed static web bundle, and serves files from the installed copy. */
final class LiveBundle {
  /**
   * PREF names the preferences file holding the installed version; DIR is the folder under the
   * files dir that holds current, old and next-<version>.
   */
  private static final String PREF = "twj-live-bundle", DIR = "twj-live";
  /**
   * Both the row's signer_sha256 and the fingerprint of the bundled live_signer.der must equal
   * this value; it is lowercase to match hex() output.
   */
  private static final String EXPECTED_SIGNER = "7e50519866710c3e3bd2ff7dfbdba11222af2ca77eee48b0e978612ec0130b15".toLowerCase(Locale.ROOT);
  /**
   * Time of the last accepted refresh request; volatile so the value written by one thread is seen
   * by others.
   */
  private static volatile long lastCheck;

  /**
   * Reads the stream to its end into memory but does not close it; callers close or own the
   * stream.
   */
  private static byte[] bytes(InputStream input) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] chunk = new byte[16384]; int read; while ((read = input.read(chunk)) != -1) out.write(chunk, 0, read); return out.toByteArray(); }
  /**
   * Writes two lowercase hex digits per byte, e.g. {0x0a, 0xff} gives "0aff".
   */
  private static String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte b : value) out.append(String.format("%02x", b)); return out.toString(); }
  /**
   * Non-https URLs are refused before connecting, and with redirects off a 3xx response is simply
   * a non-200 code to callers. Timeouts are 12 s to connect and 25 s per read.
   */
  private static HttpURLConnection conn(String url) throws Exception { if (!url.startsWith("https://")) throw new Exception("https"); HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(25000); c.setInstanceFollowRedirects(false); return c; }

  /**
   * Returns 0 when nothing is installed, so any bundle_version above 0 counts as newer.
   */
  static long version(Context context) { return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("version", 0); }
  static InputStream open(Context context, String path) {
    try {
      // Rejects empty, absolute, backslash and parent-segment paths before touching the file
      // system.
      if (path == null || path.isBlank() || path.contains("..") || path.startsWith("/") || path.contains("\\")) return null;
      File root = new File(context.getFilesDir(), DIR + "/current"), file = new File(root, path);
      // The canonical comparison resolves links, and the trailing separator stops a sibling such
      // as "current2" from passing; directories, missing files and exceptions all give null.
      return file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) && file.isFile() ? new FileInputStream(file) : null;
    } catch (Exception ignored) { return null; }
  }
  /**
   * installed runs on the background thread, only after a successful install; every failure is
   * swallowed.
   */
  static void refreshAsync(Context context, Runnable installed) {
    // Calls within 60000 ms of the last accepted one do nothing: calls at t=0 and t=30000 start
    // one check. lastCheck is set before the thread starts, so failed checks count too.
    long now=System.currentTimeMillis(); if (now-lastCheck<60000) return; lastCheck=now;
    new Thread(() -> { try { if (checkAndInstall(context.getApplicationContext()) && installed != null) installed.run(); } catch (Exception ignored) { } }).start();
  }

  private static boolean checkAndInstall(Context context) throws Exception {
    JSONObject cfg; try (InputStream in=context.getAssets().open("config.json")) { cfg=new JSONObject(new String(bytes(in), StandardCharsets.UTF_8)); }
    // Requests the single published row with the highest bundle_version whose
    // min_native_version_code is at most 16, sending the config key as the apikey header.
    HttpURLConnection c=conn(cfg.getString("url")+"/rest/v1/twj_nutrition_coach_live_bundles?published=eq.true&min_native_version_code=lte.16&order=bundle_version.desc&limit=1"); c.setRequestProperty("apikey",cfg.getString("key"));
    JSONArray rows;
    // The finally block disconnects even when the status is not 200.
    try { if(c.getResponseCode()!=200)return false; rows=new JSONArray(new String(bytes(c.getInputStream()),StandardCharsets.UTF_8)); }
    finally { c.disconnect(); }
    // An equal version is also skipped, so the installed bundle is never fetched again.
    if(rows.length()==0)return false; JSONObject row=rows.getJSONObject(0); long version=row.getLong("bundle_version"); if(version<=version(context)) return false;
    // The whole file, at most 20,000,000 bytes, is read into memory for hashing and later
    // signature checks; the hex comparison ignores case.
    File zip=new File(context.getCacheDir(),"twj-live-"+version+".zip"); download(row.getString("zip_url"),zip); byte[] data=Files.readAllBytes(zip.toPath()); if(!hex(MessageDigest.getInstance("SHA-256").digest(data)).equalsIgnoreCase(row.getString("sha256"))) throw new Exception("hash");
    // Verification comes before any extraction, and the cached zip is deleted only when every step
    // succeeds.
    verify(context,data,row); install(context,zip,version); zip.delete(); return true;
  }
  /**
   * Aborts with "size" once more than 20,000,000 bytes arrive, leaving the partial file in the
   * cache.
   */
  private static void download(String url, File destination) throws Exception { HttpURLConnection c=conn(url); try { if(c.getResponseCode()!=200) throw new Exception("download"); try(InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(destination)) { byte[] buffer=new byte[16384]; int read; long total=0; while((read=in.read(buffer))!=-1){ total+=read; if(total>20_000_000L) throw new Exception("size"); out.write(buffer,0,read); } } } finally { c.disconnect(); } }
  private static void verify(Context context,byte[] zip,JSONObject row) throws Exception {
    // The row must name the pinned signer, and the check below ties the key actually used to that
    // same fingerprint.
    if(!EXPECTED_SIGNER.equals(row.getString("signer_sha256").toLowerCase(Locale.ROOT))) throw new Exception("signer-row");
    X509Certificate cert; CertificateFactory factory=CertificateFactory.getInstance("X.509"); try(InputStream in=context.getAssets().open("live_signer.der")) { cert=(X509Certificate)factory.generateCertificate(in); }
    String fingerprint=hex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())); if(!EXPECTED_SIGNER.equals(fingerprint)) throw new Exception("signer-cert");
    // Only these two names are accepted, so the row cannot pick any other Signature algorithm.
    String alg=row.getString("signature_algorithm"); if(!alg.equals("SHA256withRSA") && !alg.equals("SHA256withECDSA")) throw new Exception("alg");
    Signature verifier=Signature.getInstance(alg); verifier.initVerify(cert.getPublicKey()); verifier.update(zip); if(!verifier.verify(Base64.decode(row.getString("signature_base64"),Base64.DEFAULT))) throw new Exception("signature");
  }
  private static void install(Context context,File zip,long version) throws Exception {
    // Clears a leftover next-<version> from an earlier failed run, so mkdirs can succeed and stale
    // files don't mix in.
    File dir=new File(context.getFilesDir(),DIR), next=new File(dir,"next-"+version), current=new File(dir,"current"), old=new File(dir,"old"); delete(next); if(!next.mkdirs()) throw new Exception("mkdir");
    try(ZipInputStream input=new ZipInputStream(new FileInputStream(zip))) { ZipEntry entry; byte[] buffer=new byte[16384]; int files=0; long bytes=0;
      while((entry=input.getNextEntry())!=null) { if(entry.isDirectory()) continue; String name=entry.getName().replace('\\','/');
        // Only plain web asset types are extracted; anything else in the archive is skipped.
        if(name.startsWith("/")||name.contains("../")||name.startsWith("META-INF/")||!(name.endsWith(".html")||name.endsWith(".js")||name.endsWith(".css")||name.endsWith(".json")||name.endsWith(".svg")||name.endsWith(".png")||name.endsWith(".webp")||name.endsWith(".jpg")||name.endsWith(".jpeg"))) continue;
        // More than 500 extracted files aborts the install, and each output path must resolve
        // inside next.
        if(++files>500) throw new Exception("files"); File out=new File(next,name), parent=out.getParentFile(); if(!out.getCanonicalPath().startsWith(next.getCanonicalPath()+File.separator)) throw new Exception("path"); if(parent!=null&&!parent.exists()&&!parent.mkdirs()) throw new Exception("parent");
        // The byte total runs across all entries, so an archive expanding past 30,000,000 bytes
        // aborts partway through.
        try(FileOutputStream stream=new FileOutputStream(out)) { int n; while((n=input.read(buffer))!=-1) { bytes+=n; if(bytes>30_000_000L) throw new Exception("expanded"); stream.write(buffer,0,n); } } }
    }
    // Swap the new bundle in, keeping the previous one to restore if the final rename fails.
    if(!new File(next,"index.html").isFile()) throw new Exception("index"); delete(old); if(current.exists() && !current.renameTo(old)) throw new Exception("old");
    // If this rename fails, old is moved back so current still holds the previous bundle.
    if(!next.renameTo(current)) { if(old.exists()) old.renameTo(current); throw new Exception("swap"); }
    // The version is stored only after the swap, so a crash before the commit leaves the older
    // number and the next check installs the bundle again.
    delete(old); context.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putLong("version",version).commit();
  }
  /**
   * Deletes children depth-first so each directory is empty before it is removed; individual
   * failures are ignored.
   */
  private static void delete(File path){ if(path!=null&&path.exists()){ if(path.isDirectory()){ File[] children=path.listFiles(); if(children!=null) for(File c:children) delete(c); } path.delete(); } }
}
