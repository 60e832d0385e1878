#!/usr/bin/env python3
"""Android build steps that Maven has no plug-in for, run by the pom in generate-sources.

1. Each AAR that dependency:copy-dependencies put in target/aars/<scope>/ is unpacked; its classes.jar and
   libs/*.jar go into target/classes (main scopes) or target/test-aar-classes (test scope).
2. The app's res/ and assets/ and every AAR's res/ are linked in one call of Debian's aapt against Debian's
   the API 34 framework (android-all 14: aapt can't read the API 35 jar, and Debian's framework-res.apk lacks
   what AndroidX resources use), giving the R classes (the app's, `common`'s and each library's) and target/resources.ap_.
   AAR resources written for aapt2 are rewritten first into what aapt reads.
3. The R classes are compiled with javac into target/classes, and Robolectric is told where the manifest and
   the resource APK are (com/android/tools/test_config.properties on the test class path).
Nothing is redone when none of its inputs changed.
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else '.')
TARGET = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(BASE, 'target')
AARS = os.path.join(TARGET, 'aars')
UNPACKED = os.path.join(TARGET, 'aar-unpacked')
CLASSES = os.path.join(TARGET, 'classes')
TEST_CLASSES = os.path.join(TARGET, 'test-aar-classes')
GEN = os.path.join(TARGET, 'generated-r')
R_CLASSES = os.path.join(TARGET, 'r-classes')
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
RES = os.path.join(BASE, 'src/main/res')
ASSETS = os.path.join(BASE, 'src/main/assets')
APK = os.path.join(TARGET, 'resources.ap_')
FRAMEWORK = os.path.join(TARGET, 'framework', 'android-34.jar')
STAMP = os.path.join(TARGET, 'android-prepare.stamp')


def inputs_hash():
    h = hashlib.sha1()
    files = [MANIFEST, __file__, FRAMEWORK]
    for root in (RES, ASSETS, AARS):
        for dirpath, _, names in os.walk(root):
            files += [os.path.join(dirpath, n) for n in names]
    for f in sorted(files):
        if os.path.isfile(f):
            st = os.stat(f)
            h.update(f'{f}:{st.st_size}:{st.st_mtime_ns}\n'.encode())
    return h.hexdigest()


def unpack_jar(jar, dest):
    if os.path.getsize(jar) < 100:
        return  # an empty jar (Fresco's soloader has one)
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            if info.is_dir() or info.filename.startswith('META-INF/') and not info.filename.startswith('META-INF/services/') \
                    and not info.filename.endswith('.kotlin_module'):  # kotlinc finds top-level functions through these
                continue
            z.extract(info, dest)


def manifest_package(path):
    with open(path, encoding='utf-8') as f:
        m = re.search(r'package\s*=\s*"([^"]+)"', f.read())
    return m.group(1) if m else None


# aapt2-only syntax, rewritten in the unpacked copies so that Debian's aapt reads them.
def rewrite_values(text):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name=', '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r'\1/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>',
                  r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    return text


def rewrite_res(res_dir):
    paths = glob.glob(os.path.join(res_dir, '**', '*.xml'), recursive=True)
    macros = {}
    for path in paths:
        with open(path, encoding='utf-8') as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for path in paths:
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)].strip(), text)
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            new = rewrite_values(new)
        else:
            # forward references to ids declared later in a layout
            new = re.sub(r'"@id/([A-Za-z0-9_]+)"', r'"@+id/\1"', new)
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def main():
    if not os.path.isdir(AARS):
        sys.exit('target/aars is missing: run through Maven (dependency:copy-dependencies comes first)')
    digest = inputs_hash()
    if os.path.exists(STAMP) and open(STAMP).read() == digest and os.path.exists(APK):
        print('android-prepare: up to date')
        return
    shutil.rmtree(UNPACKED, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    shutil.rmtree(R_CLASSES, ignore_errors=True)
    os.makedirs(TEST_CLASSES, exist_ok=True)
    res_dirs, packages = [], set()
    for scope_dir in sorted(glob.glob(os.path.join(AARS, '*'))):
        test = os.path.basename(scope_dir) == 'test'
        for aar in sorted(glob.glob(os.path.join(scope_dir, '*.aar'))):
            name = os.path.basename(aar)[:-4]
            dest = os.path.join(UNPACKED, name)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
                if os.path.exists(jar):
                    unpack_jar(jar, TEST_CLASSES if test else CLASSES)
            if test:
                continue
            res = os.path.join(dest, 'res')
            rtxt = os.path.join(dest, 'R.txt')
            if os.path.isdir(res) and os.listdir(res):
                rewrite_res(res)
                res_dirs.append(res)
            if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
                pkg = manifest_package(os.path.join(dest, 'AndroidManifest.xml'))
                if pkg:
                    packages.add(pkg)
    packages.add('common')
    os.makedirs(GEN, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', MANIFEST, '-S', RES]
    for r in res_dirs:
        cmd += ['-S', r]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    cmd += ['-I', FRAMEWORK, '-J', GEN, '-F', APK, '--extra-packages', ':'.join(sorted(packages))]
    subprocess.run(cmd, check=True)
    sources = glob.glob(os.path.join(GEN, '**', 'R.java'), recursive=True)
    os.makedirs(R_CLASSES, exist_ok=True)
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', R_CLASSES] + sources,
                   check=True)
    shutil.copytree(R_CLASSES, CLASSES, dirs_exist_ok=True)
    config_dir = os.path.join(TEST_CLASSES, 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\n'
                f'android_custom_package=com.bratator\n')
    with open(STAMP, 'w') as f:
        f.write(digest)
    print(f'android-prepare: {len(res_dirs)} resource folders, {len(sources)} R classes')


main()
