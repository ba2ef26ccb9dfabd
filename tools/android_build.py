#!/usr/bin/env python3
"""Maven build step (generate-sources), in place of the Android Gradle plugin.

1. Puts each AAR's classes (classes.jar, libs/*.jar) into target/classes.
2. Packages the app's and the AARs' resources with Debian's aapt v1 into target/aapt/resources.ap_,
   after rewriting what aapt v1 cannot read, and pins the ids of the committed R.java (public.xml).
3. Writes an R class for every library package, with the merged ids, to target/generated-sources/r.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = os.path.join(ROOT, "src/main/java/com/ixvelin/maintenance/R.java")
NEW_QUALIFIER = re.compile(r"-v(\d+)$")


def extract_classes(aars):
    out = os.path.join(TARGET, "classes")
    stamp = os.path.join(TARGET, "aar-classes.stamp")
    key = "\n".join(sorted(os.path.basename(a) for a in aars))
    if os.path.exists(stamp) and open(stamp).read() == key:
        return
    os.makedirs(out, exist_ok=True)
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    tmp = os.path.join(TARGET, "jar.tmp")
                    with open(tmp, "wb") as f:
                        f.write(z.read(name))
                    with zipfile.ZipFile(tmp) as jar:
                        for entry in jar.namelist():
                            if entry.endswith("/") or entry == "META-INF/MANIFEST.MF":
                                continue
                            if re.search(r"\.(SF|RSA|DSA)$", entry):
                                continue
                            jar.extract(entry, out)
                    os.remove(tmp)
    open(stamp, "w").write(key)


def rewrite_values(text, macros):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r"<macro\s+name=\"[^\"]*\"\s*>[^<]*</macro>", "", text)
    text = re.sub(r'<attr\b[^>]*name="android:lStar"[^>]*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def extract_resources(aar, dest):
    """Extracts res/ of one AAR, rewritten for aapt v1; returns (res dir or None, package, R.txt)."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = z.read("R.txt").decode("utf-8") if "R.txt" in names else ""
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not res:
            return None, package, rtxt
        macros = {}
        for n in res:
            if n.startswith("res/values"):
                for m in re.finditer(r"<macro\s+name=\"([^\"]+)\"\s*>([^<]*)</macro>", z.read(n).decode("utf-8")):
                    macros[m.group(1)] = m.group(2).strip()
        for n in res:
            folder = n.split("/")[1]
            v = NEW_QUALIFIER.search(folder)
            if v and int(v.group(1)) >= 30:
                continue
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], data.decode("utf-8"))
                if folder.startswith("values"):
                    text = rewrite_values(text, macros)
                else:
                    text = text.replace('"@id/', '"@+id/')
                    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                data = text.encode("utf-8")
            with open(path, "wb") as f:
                f.write(data)
    return os.path.join(dest, "res"), package, rtxt


def committed_ids():
    """(type, name) -> value from the committed app R.java."""
    ids, kind = {}, None
    for line in open(APP_R, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"static int (\w+) = (\d+);", line)
        if m and kind:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def app_resources(res_dir):
    """(type, R name) -> resource name, for everything that the app's res folder defines."""
    found = {}
    for path in glob.glob(os.path.join(res_dir, "*", "*")):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        text = open(path, encoding="utf-8", errors="ignore").read() if path.endswith(".xml") else ""
        if folder == "values":
            for m in re.finditer(r'<(\w+)\s+(?:type="(\w+)"\s+)?name="([^"]+)"', text):
                tag, kind, name = m.groups()
                kind = kind or tag
                if tag == "item" and not m.group(2):
                    continue
                found[(kind, name.replace(".", "_"))] = name
        else:
            found[(folder, os.path.basename(path).split(".")[0])] = os.path.basename(path).split(".")[0]
        for m in re.finditer(r'"@\+id/([\w.]+)"', text):
            found[("id", m.group(1))] = m.group(1)
    return found


def write_public_xml(app_res):
    ids = committed_ids()
    defined = app_resources(app_res)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for (kind, name), value in sorted(ids.items(), key=lambda e: e[1]):
        if kind == "anim" or (kind, name) not in defined:
            continue
        if kind == "id":
            lines.append('    <item type="id" name="%s"/>' % name)
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, defined[(kind, name)], value))
    lines.append("</resources>")
    with open(os.path.join(app_res, "values", "public.xml"), "w") as f:
        f.write("\n".join(lines) + "\n")


def write_library_r(packages, symbols):
    out = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(out, ignore_errors=True)
    for package, rtxt in packages.items():
        classes = {}
        for line in rtxt.splitlines():
            parts = line.split(" ", 3)
            if len(parts) < 4:
                continue
            jtype, kind, name = parts[0], parts[1], parts[2]
            value = symbols.get((kind, name))
            if value is None:
                continue
            if jtype == "int[]":
                decl = "public static final int[] %s = %s;" % (name, value)
            else:
                decl = "public static final int %s = %s;" % (name, value)
            classes.setdefault(kind, {})[name] = decl
        if not classes:
            continue
        path = os.path.join(out, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write("package %s;\n\npublic final class R {\n" % package)
            for kind, decls in sorted(classes.items()):
                f.write("    public static final class %s {\n" % kind)
                for decl in decls.values():
                    f.write("        %s\n" % decl)
                f.write("    }\n")
            f.write("}\n")


def main():
    aars = sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar")))
    if not aars:
        sys.exit("no AARs in target/aars: run Maven's initialize phase first")
    extract_classes(aars)

    work = os.path.join(TARGET, "aar-res")
    shutil.rmtree(work, ignore_errors=True)
    res_dirs, packages = [], {}
    for aar in aars:
        res, package, rtxt = extract_resources(aar, os.path.join(work, os.path.basename(aar)[:-4]))
        if res:
            res_dirs.append(res)
        if rtxt.strip():
            packages[package] = packages.get(package, "") + rtxt + "\n"

    app_res = os.path.join(TARGET, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, "src/main/res"), app_res)
    write_public_xml(app_res)

    apt = os.path.join(TARGET, "aapt")
    gen = os.path.join(apt, "gen")
    shutil.rmtree(apt, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "-J", gen, "--output-text-symbols", apt, "--auto-add-overlay",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
           "-F", os.path.join(apt, "resources.ap_"), "-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)

    symbols = {}
    for line in open(os.path.join(apt, "R.txt"), encoding="utf-8"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = parts[3]
    write_library_r(packages, symbols)


if __name__ == "__main__":
    main()
