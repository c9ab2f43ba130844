#!/usr/bin/env python3
"""The Android steps Maven cannot do, run by exec-maven-plugin in generate-sources.

Unpacks the androidx AARs that maven-dependency-plugin copied to target/aar/{main,test}: their
classes into target/classes or target/test-classes, their resources beside them. Links the app's
resources with every AAR's using Debian's aapt into the resource apk that Robolectric loads, with
the R classes of the libraries, and checks that the committed R.java matches the linked ids.
"""
import io
import pathlib
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP = "com.elrovik.micontabilidad"

root = pathlib.Path(sys.argv[1] if len(sys.argv) > 1 else ".").resolve()
target = root / "target"
work = target / "android"
generated = target / "generated-sources" / "aapt"


def aapt(*args):
    # aapt warns at length about the two added attributes: its output shows only on failure.
    done = subprocess.run(["aapt", "package", *map(str, args)], capture_output=True, text=True)
    if done.returncode:
        sys.exit(done.stdout + done.stderr)


def unpack(scope, classes):
    """Returns (res dirs, packages with an R class, manifests) of the AARs of one scope."""
    res_dirs, packages, manifests = [], [], []
    for aar in sorted((target / "aar" / scope).glob("*.aar")):
        out = work / aar.stem
        with zipfile.ZipFile(aar) as archive:
            for name in archive.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    zipfile.ZipFile(io.BytesIO(archive.read(name))).extractall(classes)
                elif name.startswith("res/") and not name.endswith("/"):
                    data = archive.read(name)
                    if name.endswith(".xml"):
                        # aapt 1 reads no aapt2-style <id name="x"/>.
                        data = re.sub(rb"<id name=", b'<item type="id" name=', data)
                    path = out / name
                    path.parent.mkdir(parents=True, exist_ok=True)
                    path.write_bytes(data)
            manifest = archive.read("AndroidManifest.xml").decode()
            has_r = "R.txt" in archive.namelist() and archive.read("R.txt").strip()
        manifests.append(manifest)
        if (out / "res").is_dir():
            res_dirs.append(out / "res")
        if has_r:
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, packages, manifests


def ids(r_java):
    """Maps "type.name" to its id in an R.java."""
    found, kind = {}, None
    for line in r_java.read_text().splitlines():
        if m := re.search(r"class (\w+)", line):
            kind = m.group(1)
        elif m := re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line):
            found[f"{kind}.{m.group(1)}"] = int(m.group(2), 16)
    return found


def main():
    work.mkdir(parents=True, exist_ok=True)
    generated.mkdir(parents=True, exist_ok=True)
    main_res, main_packages, _ = unpack("main", target / "classes")
    test_res, test_packages, test_manifests = unpack("test", target / "test-classes")

    # API 29's framework-res lacks two attributes that androidx.core and the manifest use: a tiny
    # extra "android" package declares them with the ids that later APIs give them.
    extra = work / "framework-extra"
    (extra / "res" / "values").mkdir(parents=True, exist_ok=True)
    (extra / "AndroidManifest.xml").write_text('<manifest package="android"/>')
    (extra / "res" / "values" / "public.xml").write_text(
        '<resources><attr name="lStar" format="float"/><attr name="dataExtractionRules" format="reference"/>'
        '<public type="attr" name="lStar" id="0x01010647"/>'
        '<public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>')
    aapt("-f", "-x", "-M", extra / "AndroidManifest.xml", "-S", extra / "res", "-I", FRAMEWORK,
         "-F", extra / "extra.apk")

    # Robolectric takes activities from the manifest in the resource apk, so the test AARs'
    # activities (the compose and androidx.test hosts) join the app's there.
    activities = "".join(m for text in test_manifests
                         for m in re.findall(r"<activity\b[^>]*?(?:/>|>.*?</activity>)", text, re.S))
    manifest = (root / "src" / "main" / "AndroidManifest.xml").read_text()
    merged = work / "AndroidManifest.xml"
    merged.write_text(manifest.replace("</application>", activities + "</application>"))

    apk = work / "resources.apk"
    res_args = [arg for res in [root / "src" / "main" / "res", *main_res, *test_res] for arg in ("-S", res)]
    aapt("-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", merged, *res_args,
         "-I", FRAMEWORK, "-I", extra / "extra.apk", "-J", generated, "-F", apk,
         "--extra-packages", ":".join(main_packages + test_packages))

    # The app's R stays the committed one: its ids must be the ones just linked.
    linked = generated / APP.replace(".", "/") / "R.java"
    committed = ids(root / "src" / "main" / "java" / APP.replace(".", "/") / "R.java")
    linked_ids = ids(linked)
    wrong = {name: hex(value) for name, value in committed.items() if linked_ids.get(name) != value}
    if wrong:
        sys.exit(f"R.java differs from the linked resources: {wrong}")
    linked.unlink()

    config = target / "test-classes" / "com" / "android" / "tools" / "test_config.properties"
    config.parent.mkdir(parents=True, exist_ok=True)
    config.write_text(f"android_merged_manifest={merged}\nandroid_resource_apk={apk}\n"
                      f"android_custom_package={APP}\n")


main()
