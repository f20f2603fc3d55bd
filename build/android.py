#!/usr/bin/env python3
"""Android part of the Maven build (exec-maven-plugin, generate-sources).

Unpacks the AARs that maven-dependency-plugin listed, puts their classes on the main or test class
path, links the app's and the AARs' resources with Debian's aapt against framework-res.apk, compiles
the generated R classes into target/classes and writes Robolectric's test_config.properties.
Usage: android.py FRAMEWORK_RES_APK LOCAL_MAVEN_REPO
"""
import hashlib, io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK, REPO = sys.argv[1], os.path.abspath(sys.argv[2])
ROOT = os.getcwd()
TARGET = os.path.join(ROOT, 'target')
WORK = os.path.join(TARGET, 'android')
CLASSES = os.path.join(TARGET, 'classes')
TEST_CLASSES = os.path.join(TARGET, 'test-classes')
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
RES = os.path.join(ROOT, 'src', 'main', 'res')
R_PACKAGE = 'com.solsatro.bdhybrid'
APP_PACKAGES = ['com.solsatro.x5', 'com.solsatro.core', 'com.solsatro.network',
                'cn.cb.baselibrary', 'cn.cb.watermarkcamera']


def read_list(name):
    with open(os.path.join(WORK, name)) as f:
        text = f.read().strip()
    return [p for p in text.split(os.pathsep) if p]


def key_of(path):
    """groupId_artifactId_version from the AAR's place in the local repository."""
    parts = os.path.relpath(path, REPO).split(os.sep)
    return '%s_%s_%s' % ('.'.join(parts[:-3]), parts[-3], parts[-2])


def rewrite_res(res_dir):
    """Purely syntactic rewrites that let aapt v1 read resources written for aapt2."""
    for folder, _, files in os.walk(res_dir):
        values = os.path.basename(folder).startswith('values')
        for name in files:
            if not name.endswith('.xml'):
                continue
            path = os.path.join(folder, name)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            new = text
            if values:
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
                new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', new)
                new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                             r'<item type="dimen" format="fraction" name="\1">\2</item>', new)
            else:
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(new)


def unpack(aar, dest):
    stamp = os.path.join(dest, '.unpacked')
    if os.path.exists(stamp):
        return
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    if os.path.isdir(os.path.join(dest, 'res')):
        rewrite_res(os.path.join(dest, 'res'))
    open(stamp, 'w').close()


def jars_of(dest):
    jars = [os.path.join(dest, 'classes.jar')]
    libs = os.path.join(dest, 'libs')
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    return [j for j in jars if os.path.exists(j)]


def extract_classes(key, dest, out):
    stamp = os.path.join(WORK, 'stamps', key + '.' + os.path.basename(out))
    if os.path.exists(stamp):
        return
    for jar in jars_of(dest):
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                # Kotlin finds top-level functions through the .kotlin_module files
                if (entry.endswith('.class') and not entry.startswith('META-INF/')) or entry.endswith('.kotlin_module'):
                    z.extract(entry, out)
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    open(stamp, 'w').close()


def package_of(dest):
    with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def used_r_packages(dests, packages):
    """AAR packages whose R class some AAR's code reads."""
    wanted = {p.replace('.', '/').encode() + b'/R$': p for p in packages}
    found = set()
    for dest in dests:
        for jar in jars_of(dest):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith('.class'):
                        data = z.read(entry)
                        if b'/R$' in data:
                            for needle, p in wanted.items():
                                if needle in data:
                                    found.add(p)
    return sorted(found)


def fingerprint(paths):
    h = hashlib.sha1()
    for top in paths:
        if os.path.isfile(top):
            st = os.stat(top)
            h.update(('%s %d %d\n' % (top, st.st_size, st.st_mtime_ns)).encode())
            continue
        for folder, dirs, files in os.walk(top):
            dirs.sort()
            for name in sorted(files):
                path = os.path.join(folder, name)
                st = os.stat(path)
                h.update(('%s %d %d\n' % (path, st.st_size, st.st_mtime_ns)).encode())
    return h.hexdigest()


def main():
    main_aars = read_list('aars-compile.txt')
    test_aars = [a for a in read_list('aars-test.txt') if a not in main_aars]
    dests = {}
    for aar in main_aars + test_aars:
        key = key_of(aar)
        dest = os.path.join(WORK, 'aars', key)
        unpack(aar, dest)
        extract_classes(key, dest, CLASSES if aar in main_aars else TEST_CLASSES)
        dests[aar] = dest

    main_dests = [dests[a] for a in main_aars]
    res_dirs = [RES] + [os.path.join(d, 'res') for d in main_dests if os.path.isdir(os.path.join(d, 'res'))]
    stamp = os.path.join(WORK, 'resources.stamp')
    print_ = fingerprint(res_dirs + [MANIFEST, FRAMEWORK, os.path.join(ROOT, 'src', 'main', 'assets')])
    r_classes = os.path.join(CLASSES, *R_PACKAGE.split('.'), 'R.class')
    if os.path.exists(stamp) and open(stamp).read() == print_ and os.path.exists(r_classes):
        write_test_config()
        return

    assets = os.path.join(WORK, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    for src in [os.path.join(d, 'assets') for d in main_dests] + [os.path.join(ROOT, 'src', 'main', 'assets')]:
        if os.path.isdir(src):
            shutil.copytree(src, assets, dirs_exist_ok=True)

    aar_packages = [package_of(d) for d in main_dests if os.path.isdir(os.path.join(d, 'res'))]
    extra = APP_PACKAGES + [p for p in used_r_packages(main_dests, set(aar_packages)) if p not in APP_PACKAGES]
    r_src = os.path.join(WORK, 'r')
    shutil.rmtree(r_src, ignore_errors=True)
    os.makedirs(r_src)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--min-sdk-version', '21',
           '-M', MANIFEST, '-I', FRAMEWORK, '-A', assets, '-J', r_src,
           '--custom-package', R_PACKAGE, '--extra-packages', ':'.join(extra),
           '-F', os.path.join(WORK, 'resources.ap_')]
    for d in res_dirs:
        cmd += ['-S', d]
    subprocess.run(cmd, check=True)

    sources = [os.path.join(f, n) for f, _, ns in os.walk(r_src) for n in ns if n.endswith('.java')]
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', CLASSES] + sources,
                   check=True)
    write_test_config()
    with open(stamp, 'w') as f:
        f.write(print_)


def write_test_config():
    folder = os.path.join(TEST_CLASSES, 'com', 'android', 'tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_merged_resources=%s\n' % RES)
        f.write('android_merged_assets=%s\n' % os.path.join(WORK, 'assets'))
        f.write('android_resource_apk=%s\n' % os.path.join(WORK, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % R_PACKAGE)


if __name__ == '__main__':
    main()
