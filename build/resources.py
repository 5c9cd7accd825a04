#!/usr/bin/env python3
"""Build step for Android resources (run by Maven in generate-sources).

usage: resources.py <target dir> <android-all jar>

1. Unpacks every AAR that Maven copied to target/aar/{main,test}: classes.jar and libs/*.jar into
   target/classes (test-only AARs into target/test-classes), res/ into target/aar-res/<name>,
   rewriting the few aapt2-only constructs that Debian's aapt v1 cannot read.
2. Builds a small "android" package with the framework symbols of API 30+ that framework-res.apk
   (API 29) lacks, each at its real id.
3. Pins the committed ids of src/main/java/.../R.java with a generated public.xml, runs aapt into
   target/resources.ap_, and fails when an id that aapt gave differs from the committed one.
4. Writes an R class for each library package, with aapt's ids.
5. Makes the key store of the sync backend replacement (stubs/backend) for sync.example and a
   trust store holding its certificate, which the test JVM trusts.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET, ANDROID_ALL = sys.argv[1], sys.argv[2]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_RES = os.path.join(BASE, "src/main/res")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
COMMITTED_R = os.path.join(BASE, "src/main/java/com/lannerix/jennacalls/R.java")
FILE_TYPES = {"layout", "drawable", "menu", "raw", "xml", "font", "mipmap", "anim", "animator", "color"}


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd), result.stdout, result.stderr))
    return result.stdout


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


SERVICES = {}


def unzip_jar(data, dest):
    """Classes, Kotlin module files and service registrations (merged across jars)."""
    from io import BytesIO
    with zipfile.ZipFile(BytesIO(data)) as jar:
        for name in jar.namelist():
            if (name.endswith(".class") and not name.startswith("META-INF/")) or name.endswith(".kotlin_module"):
                jar.extract(name, dest)
            elif name.startswith("META-INF/services/") and not name.endswith("/"):
                lines = SERVICES.setdefault(os.path.join(dest, name), [])
                lines += [line for line in jar.read(name).decode().splitlines() if line.strip() and line not in lines]


def unpack_aars():
    """Returns [(package, res dir or None, R.txt text)] of the runtime AARs."""
    libraries = []
    main_names = {os.path.basename(p) for p in glob.glob(os.path.join(TARGET, "aar/main/*.aar"))}
    for kind, dest in (("main", "classes"), ("test", "test-classes")):
        for aar in sorted(glob.glob(os.path.join(TARGET, "aar", kind, "*.aar"))):
            name = os.path.basename(aar)[:-4]
            if kind == "test" and name + ".aar" in main_names:
                continue
            with zipfile.ZipFile(aar) as z:
                for entry in z.namelist():
                    if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                        unzip_jar(z.read(entry), os.path.join(TARGET, dest))
                if kind == "test":
                    continue
                package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
                symbols = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
                res_dir = os.path.join(TARGET, "aar-res", name)
                shutil.rmtree(res_dir, ignore_errors=True)
                entries = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
                for entry in entries:
                    z.extract(entry, res_dir)
                libraries.append((package, os.path.join(res_dir, "res") if entries else None, symbols))
    for path, lines in SERVICES.items():
        write(path, "\n".join(lines) + "\n")
    return libraries


def rewrite_for_aapt1(res_dirs):
    macros = {}
    files = [f for d in res_dirs for f in glob.glob(os.path.join(d, "*", "*.xml"))]
    for path in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', read(path)):
            macros[name] = value
    for path in files:
        text = original = read(path)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr ([^>]*)name="android:', lambda m: "<attr " + re.sub(r'format="[^"]*"\s*', "", m.group(1)) + 'name="android:', text)
        text = re.sub(r'<attr name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', text)
        text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
        if os.path.basename(os.path.dirname(path)).startswith("layout"):
            text = text.replace('"@id/', '"@+id/')
        if text != original:
            write(path, text)


def framework_extension():
    """An "android" package with the public symbols of android-all that framework-res.apk lacks."""
    apk = os.path.join(TARGET, "android-extension.apk")
    if os.path.exists(apk):
        return apk
    dump = run("aapt", "dump", "resources", FRAMEWORK).replace("^attr-private/", "attr/")
    known = set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/\w+): flags", dump))
    values, public = [], []
    for kind, definition in (("attr", '<attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>'),
                             ("color", '<color name="%s">#000000</color>'), ("dimen", '<dimen name="%s">0dp</dimen>'),
                             ("integer", '<integer name="%s">0</integer>'), ("bool", '<bool name="%s">false</bool>'),
                             ("string", '<string name="%s"></string>')):
        out = run("javap", "-constants", "-cp", ANDROID_ALL, "android.R$" + kind)
        for name, value in re.findall(r"public static final int (\w+) = (-?\d+);", out):
            if kind + "/" + name not in known:
                values.append(definition % name)
                public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(value) & 0xffffffff))
    root = os.path.join(TARGET, "android-extension")
    write(os.path.join(root, "AndroidManifest.xml"), '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    write(os.path.join(root, "res/values/values.xml"), "<resources>\n%s\n</resources>\n" % "\n".join(values))
    write(os.path.join(root, "res/values/public.xml"), "<resources>\n%s\n</resources>\n" % "\n".join(public))
    run("aapt", "package", "-f", "-x", "-M", os.path.join(root, "AndroidManifest.xml"), "-S", os.path.join(root, "res"),
        "-I", FRAMEWORK, "-F", apk)
    return apk


def committed_ids():
    ids, kind = {}, None
    for line in read(COMMITTED_R).splitlines():
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"public static int (\w+) = (\d+);", line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def app_resources():
    """(type, field name) -> resource name of every resource defined in src/main/res."""
    found = {}
    for folder in glob.glob(os.path.join(APP_RES, "*")):
        kind = os.path.basename(folder).split("-")[0]
        for path in glob.glob(os.path.join(folder, "*")):
            if kind in FILE_TYPES:
                name = os.path.basename(path).split(".")[0]
                found[(kind, name)] = name
            elif kind == "values":
                for tag, name in re.findall(r'<(\w+(?:-\w+)?)\s+name="([^"]+)"', read(path)):
                    tag = {"string-array": "array", "integer-array": "array", "declare-styleable": "styleable"}.get(tag, tag)
                    if tag == "item":
                        continue
                    found[(tag, name.replace(".", "_"))] = name
                for kind_, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', read(path)):
                    found[(kind_, name)] = name
    return found


def sync_example_keys():
    server, trust = os.path.join(TARGET, "sync-example-server.p12"), os.path.join(TARGET, "sync-example-trust.p12")
    if os.path.exists(trust):
        return
    certificate = os.path.join(TARGET, "sync-example.cer")
    store = ["-storetype", "PKCS12", "-storepass", "changeit"]
    run("keytool", "-genkeypair", "-alias", "sync.example", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=sync.example", "-ext", "SAN=dns:sync.example", "-keystore", server, *store)
    run("keytool", "-exportcert", "-alias", "sync.example", "-keystore", server, "-file", certificate, *store)
    run("keytool", "-importcert", "-noprompt", "-alias", "sync.example", "-file", certificate, "-keystore", trust, *store)


def main():
    sync_example_keys()
    libraries = unpack_aars()
    lib_res = [res for _, res, _ in libraries if res]
    rewrite_for_aapt1(lib_res)
    extension = framework_extension()

    committed, defined = committed_ids(), app_resources()
    defined.update({key: key[1] for key in committed if key[0] == "id"})
    pinned = {key: value for key, value in committed.items() if key in defined}
    public_dir = os.path.join(TARGET, "res-public")
    lines = ['<public type="%s" name="%s" id="0x%08x"/>' % (kind, defined[(kind, field)], value) for (kind, field), value in sorted(pinned.items())]
    lines += ['<item type="id" name="%s"/>' % field for (kind, field) in sorted(committed) if kind == "id"]
    write(os.path.join(public_dir, "values/public.xml"), "<resources>\n%s\n</resources>\n" % "\n".join(lines))

    generated = os.path.join(TARGET, "aapt-gen")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
               "-S", public_dir, "-S", APP_RES]
    for res in lib_res:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-I", extension, "-J", generated, "--output-text-symbols", generated,
                "-F", os.path.join(TARGET, "resources.ap_")]
    run(*command)

    symbols = {}
    for line in read(os.path.join(generated, "R.txt")).splitlines():
        parts = line.split(" ", 3)
        symbols[(parts[1], parts[2])] = (parts[0], parts[3])
    wrong = ["%s.%s: committed %d, aapt %s" % (k[0], k[1], v, symbols.get(k, ("", "none"))[1])
             for k, v in pinned.items() if symbols.get(k, ("", ""))[1] != "0x%08x" % v]
    if wrong:
        sys.exit("resource ids differ from R.java:\n" + "\n".join(wrong))

    r_root = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(r_root, ignore_errors=True)
    packages = {}
    for package, _, text in libraries:
        classes = packages.setdefault(package, {})
        for line in text.splitlines():
            parts = line.split(" ", 3)
            if len(parts) == 4 and (parts[1], parts[2]) in symbols:
                java_type, value = symbols[(parts[1], parts[2])]
                classes.setdefault(parts[1], {})[parts[2]] = "public static %s %s = %s;" % (java_type, parts[2], value)
    for package, classes in packages.items():
        if not classes:
            continue
        body = "".join("  public static final class %s {\n    %s\n  }\n" % (kind, "\n    ".join(fields.values())) for kind, fields in sorted(classes.items()))
        write(os.path.join(r_root, package.replace(".", "/"), "R.java"),
              "package %s;\n\npublic final class R {\n%s}\n" % (package, body))


main()
