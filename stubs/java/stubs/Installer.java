/*
 * Stand-in for the phone's package parser where Robolectric lacks it: Robolectric reads an APK's
 * manifest but cannot collect its signers, so this reads the JAR signature with the JDK and
 * hands on the signing certificates. Set in robolectric.properties.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.CodeSigner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Installer extends ShadowApplicationPackageManager {
    @Implementation @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(entry).readAllBytes();
            CodeSigner[] signers = entry.getCodeSigners();
            if (signers == null) return null;
            info.signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++)
                info.signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            return info;
        } catch (Exception e) { return null; }
    }
}
