#!/usr/bin/env python3
"""The Android steps of the Maven build.

  android.py prepare BUILD_DIR FRAMEWORK_APK
      puts the classes of each unpacked AAR on the class path, runs Debian's aapt over
      src/main/res and each AAR's res/ (R.java and the resource apk) and writes the
      test_config.properties that Robolectric reads.
  android.py full BUILD_DIR CLASSPATH
      compiles every source file and prints the errors left in each part of PLAN.md.
  android.py excludes BUILD_DIR CLASSPATH
      finds the files that don't compile yet (and those that need them) and writes
      them into the pom's compiler excludes, and the tests that need them into its
      testExcludes.
The second copies listed in build/left-out.txt stay out of the build and of both steps.
"""
import collections, glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SOURCE_ROOTS = ["src/main/java", "stubs"]
APP_PACKAGE = "com.tordefen.screenrecorder.editor"
# R classes that the code imports besides the app's own
EXTRA_R_PACKAGES = ["com.facebook.ads", "com.playup", "com.tordefen.screenrecorder.screen.recorder"]

SR = "com/tordefen/screenrecorder/screen/recorder/"
PARTS = [
    (1, [SR + p for p in ("analytics/", "report/", "network/", "ui/", "utils/", "main/storage/",
                          "main/notification/", "main/homepage/", "main/guide/", "main/update/",
                          "main/datapipe/", "main/share/")]),
    (2, [SR + "main/recorder/", SR + "main/brush/", SR + "main/gif/"]),
    (3, [SR + "media/"]),
    (4, [SR + "main/videos/edit/"]),
    (10, [SR + "main/videos/live/", SR + "main/videos/feed/", SR + "main/videos/youtube/"]),
    (5, [SR + "main/videos/", SR + "main/video/", SR + "main/player/", SR + "main/shortcut/"]),
    (6, [SR + "main/picture/"]),
    (8, [SR + "main/live/platforms/youtube/"]),
    (9, [SR + "main/live/platforms/facebook/", SR + "main/live/platforms/twitch/", SR + "main/donation/"]),
    (7, [SR + "main/live/"]),
    (11, [SR + "main/athena/"]),
    (12, [SR + "main/settings/", SR + "main/scene/", SR + "main/wifitrans/"]),
    (13, ["com/calrevel/", "com/peldeto/", "com/pridefen/", "com/renretra/", "com/tordefen/screenrecorder/editor/"]),
]


def part_of(path):
    if "/generated-sources/" in path:
        return "R"
    rel = path
    for root in SOURCE_ROOTS:
        if root + "/" in rel:
            rel = rel.split(root + "/", 1)[1]
            if root == "stubs":
                return "stubs"
    for number, prefixes in PARTS:
        if any(rel.startswith(p) for p in prefixes):
            return number
    if rel.startswith(SR):
        return 1
    return "other"


def unzip_newer(archive, dest, stamp_dir):
    stamp = os.path.join(stamp_dir, re.sub(r"[^\w.-]", "_", archive) + ".stamp")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(archive):
        return
    with zipfile.ZipFile(archive) as z:
        for name in z.namelist():
            if name.endswith(".class") or (not name.endswith("/") and not name.startswith("META-INF/")):
                z.extract(name, dest)
    open(stamp, "w").close()


def aar_dirs(build, kind):
    """Unpacks each AAR that Maven copied into build/aar/KIND and returns their folders."""
    dirs = []
    for aar in sorted(glob.glob(os.path.join(build, "aar", kind, "*.aar"))):
        d = aar[:-4]
        if not os.path.isdir(d) or os.path.getmtime(d) < os.path.getmtime(aar):
            with zipfile.ZipFile(aar) as z:
                z.extractall(d)
        dirs.append(d)
    return dirs


def manifest_package(path):
    m = re.search(r'package="([^"]+)"', open(path, encoding="utf-8").read())
    return m.group(1) if m else None


def prepare(build, framework):
    stamps = os.path.join(build, "aar", "stamps")
    os.makedirs(stamps, exist_ok=True)
    for kind, out in (("main", "classes"), ("test", "test-classes")):
        dest = os.path.join(build, out)
        os.makedirs(dest, exist_ok=True)
        for d in aar_dirs(build, kind):
            for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
                if os.path.exists(jar):
                    unzip_newer(jar, dest, stamps)
    res_dirs, packages = [], list(EXTRA_R_PACKAGES)
    for d in aar_dirs(build, "main"):
        if os.path.isdir(os.path.join(d, "res")):
            res_dirs.append(os.path.join(d, "res"))
            pkg = manifest_package(os.path.join(d, "AndroidManifest.xml"))
            if pkg and pkg not in packages:
                packages.append(pkg)
    gen = os.path.join(build, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(build, "resources.ap_")
    manifest = os.path.join(ROOT, "src/main/AndroidManifest.xml")
    assets = os.path.join(ROOT, "src/main/assets")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", framework, "-J", gen, "-F", apk,
           "--extra-packages", ":".join(packages)]
    cmd += ["-S", os.path.join(ROOT, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)
    config = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


def left_out():
    """The second copies that stay out of the build: build/left-out.txt, a path and why on each line."""
    lines = open(os.path.join(ROOT, "build", "left-out.txt"), encoding="utf-8").read().splitlines()
    return [l.split()[0] for l in lines if l.strip() and not l.startswith("#")]


def sources(build):
    skip = set(os.path.join(ROOT, "src/main/java", p) for p in left_out())
    files = []
    for root in SOURCE_ROOTS + [os.path.join(build, "generated-sources", "r")]:
        full = root if os.path.isabs(root) else os.path.join(ROOT, root)
        for d, _, names in os.walk(full):
            files += [os.path.join(d, n) for n in names if n.endswith(".java")]
    return sorted(f for f in files if f not in skip)


def javac(build, classpath, files, out):
    os.makedirs(out, exist_ok=True)
    argfile = os.path.join(build, "javac-files.txt")
    with open(argfile, "w") as f:
        f.write("\n".join('"%s"' % p for p in files))
    cmd = ["javac", "-J-Xmx6g", "-nowarn", "-encoding", "UTF-8", "-proc:none", "-implicit:none",
           "-Xmaxerrs", "100000", "-XDshould-stop.ifError=FLOW", "-d", out,
           "-cp", classpath, "@" + argfile]
    result = subprocess.run(cmd, capture_output=True, text=True)
    errors = collections.defaultdict(list)
    for line in (result.stdout + result.stderr).splitlines():
        m = re.match(r"(/.*\.java):(\d+): error: (.*)", line)
        if m:
            errors[m.group(1)].append((int(m.group(2)), m.group(3)))
    return errors, result.stdout + result.stderr


def report(errors, files):
    counts = collections.Counter()
    total_files = collections.Counter()
    bad_files = collections.Counter()
    for f in files:
        total_files[part_of(f)] += 1
    for f, errs in errors.items():
        counts[part_of(f)] += len(errs)
        bad_files[part_of(f)] += 1
    print("errors per part (files with errors / files):")
    keys = sorted(total_files, key=lambda k: (isinstance(k, str), str(k).zfill(3)))
    for k in keys:
        print("  part %-6s %6d errors  %4d / %4d files" % (k, counts[k], bad_files[k], total_files[k]))
    print("  total       %6d errors" % sum(counts.values()))


def full(build, classpath):
    files = [f for f in sources(build)]
    out = os.path.join(build, "full-classes")
    errors, text = javac(build, classpath, files, out)
    with open(os.path.join(build, "full-compile.log"), "w") as f:
        f.write(text)
    report(errors, files)
    print("(all messages: %s)" % os.path.join(build, "full-compile.log"))


def test_excludes(build, classpath, main_classes):
    """The test files that don't compile against the files left in the build."""
    tests = []
    for d, _, names in os.walk(os.path.join(ROOT, "src/test/java")):
        tests += [os.path.join(d, n) for n in names if n.endswith(".java")]
    bad = set()
    while tests:
        errors, _ = javac(build, main_classes + os.pathsep + classpath,
                          [t for t in tests if t not in bad], os.path.join(build, "exclude-test-classes"))
        if not set(errors) - bad:
            break
        bad |= set(errors)
    print("test excludes: %d files" % len(bad))
    return sorted(os.path.relpath(t, os.path.join(ROOT, "src/test/java")) for t in bad)


def write_section(text, name, lines, indent):
    """Writes <exclude> lines between the markers NAME:begin and NAME:end (each place they stand at INDENT)."""
    body = "".join("%s<exclude>%s</exclude>\n" % (indent, l) for l in lines)
    pattern = r"(\n%s<!-- %s:begin[^\n]*\n).*?(%s<!-- %s:end -->)" % (indent, name, indent, name)
    return re.sub(pattern, lambda m: m.group(1) + body + m.group(2), text, flags=re.S)


def excludes(build, classpath):
    files = [f for f in sources(build) if "generated-sources" not in f]
    gen = [f for f in sources(build) if "generated-sources" in f]
    excluded = set()
    out = os.path.join(build, "exclude-classes")
    shutil.rmtree(out, ignore_errors=True)
    while True:
        errors, _ = javac(build, classpath, [f for f in files if f not in excluded] + gen, out)
        bad = set(errors) - excluded
        print("excludes: %d more files (%d in all)" % (len(bad), len(excluded | bad)), flush=True)
        if not bad:
            break
        excluded |= bad
    rel = sorted(os.path.relpath(f, ROOT) for f in excluded)
    # whole folders where every file of one is left out
    by_dir = collections.defaultdict(set)
    for f in files:
        by_dir[os.path.dirname(os.path.relpath(f, ROOT))].add(os.path.relpath(f, ROOT))
    lines = []
    for d in sorted(by_dir):
        mine = sorted(by_dir[d] & set(rel))
        pattern_root = next(r for r in SOURCE_ROOTS if d == r or d.startswith(r + "/"))
        pkg = d[len(pattern_root) + 1:]
        if mine and len(mine) == len(by_dir[d]):
            lines.append("%s/*.java" % pkg)
        else:
            lines += [f[len(pattern_root) + 1:] for f in mine]
    pom = os.path.join(ROOT, "pom.xml")
    text = open(pom, encoding="utf-8").read()
    text = write_section(text, "excludes", lines, "            ")
    text = write_section(text, "test-excludes", test_excludes(build, classpath, out), "            ")
    for indent in ("            ", "                "):
        text = write_section(text, "left-out", left_out(), indent)
    open(pom, "w", encoding="utf-8").write(text)
    print("excludes: %d entries written to pom.xml" % len(lines))


if __name__ == "__main__":
    command, build = sys.argv[1], os.path.abspath(sys.argv[2])
    if command == "prepare":
        prepare(build, sys.argv[3])
    elif command == "full":
        full(build, sys.argv[3])
    elif command == "excludes":
        excludes(build, sys.argv[3])
    else:
        sys.exit(__doc__)
