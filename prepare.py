#!/usr/bin/env python3
# Build step run by Maven at generate-sources: fetches the AAR closure named in android-deps.txt,
# unzips its classes into target/classes, runs Debian's aapt over the app's and the libraries' res,
# and writes Robolectric's test config. Everything it makes stays under target/.
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
deps = [l.split(':') for l in open('android-deps.txt').read().split()]

# 1. Fetch every artifact as it is, with no transitive resolution.
os.makedirs(T, exist_ok=True)
entries = ''.join(
    f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>'
    '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    for g, a, v, t in deps)
open(f'{T}/deps-pom.xml', 'w').write(
    '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>deps</groupId>'
    f'<artifactId>deps</artifactId><version>1</version><packaging>pom</packaging><dependencies>{entries}</dependencies></project>')
subprocess.run(['mvn', '-q', '-B', '-f', f'{T}/deps-pom.xml', 'dependency:copy-dependencies',
                '-DoutputDirectory=deps'], check=True)

# 2. Classes into target/classes; each AAR's res and package aside.
services = {}
def unzip_classes(z):
    for n in z.namelist():
        if n.endswith('/') or n.endswith('module-info.class') or n.startswith('META-INF/versions/'):
            continue
        if n.startswith('META-INF/services/'):
            services.setdefault(n, []).append(z.read(n).decode())
        elif n.endswith('.class') or re.match(r'META-INF/[^/]*\.kotlin_module$', n):
            z.extract(n, f'{T}/classes')

res_dirs, packages = [], []
for path in sorted(glob.glob(f'{T}/deps/*')):
    name = os.path.basename(path).rsplit('.', 1)[0]
    with zipfile.ZipFile(path) as z:
        if not path.endswith('.aar'):
            unzip_classes(z)
            continue
        for inner in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]:
            z.extract(inner, f'{T}/aar/{name}')
            with zipfile.ZipFile(f'{T}/aar/{name}/{inner}') as j:
                unzip_classes(j)
        packages.append(re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode())
        res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if res:
            for n in res:
                z.extract(n, f'{T}/aar/{name}')
            res_dirs.append(f'{T}/aar/{name}/res')
for n, texts in services.items():
    os.makedirs(os.path.dirname(f'{T}/classes/{n}'), exist_ok=True)
    open(f'{T}/classes/{n}', 'w').write('\n'.join(texts) + '\n')

# 3. aapt 1 reads aapt2's <id name="x"/> only as <item type="id">, and API 29 has no android:lStar.
for f in glob.glob(f'{T}/aar/*/res/values*/*.xml'):
    s = open(f, encoding='utf-8').read()
    p = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    p = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', p)
    if p != s:
        open(f, 'w', encoding='utf-8').write(p)

# 4. The committed R.java keeps its numbers: public.xml and ids.xml made from it.
shutil.rmtree(f'{T}/res', ignore_errors=True)
shutil.copytree('src/main/res', f'{T}/res')
defined = set(re.findall(r'<(?:string|color|style|item type="id")\s+name="([^"]+)"',
                         ''.join(open(f).read() for f in glob.glob(f'{T}/res/values*/*.xml'))))
defined |= {os.path.splitext(os.path.basename(f))[0] for f in glob.glob(f'{T}/res/*/*') if '/values' not in f}
public, ids = [], []
for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n  \}', open('src/main/java/com/in96/games/R.java').read(), re.S):
    for field, number in re.findall(r'int (\w+) = (\d+);', body):
        name = field.replace('_', '.') if kind == 'style' else field
        if kind == 'id':
            ids.append(f'<item type="id" name="{name}"/>')
        elif name not in defined:
            continue
        public.append(f'<public type="{kind}" name="{name}" id="0x{int(number):08x}"/>')
open(f'{T}/res/values/public.xml', 'w').write('<resources>' + ''.join(public) + '</resources>')
open(f'{T}/res/values/ids.xml', 'w').write('<resources>' + ''.join(ids) + '</resources>')

# 5. One resource APK for Robolectric, and the libraries' R classes.
shutil.rmtree(f'{T}/r', ignore_errors=True)
os.makedirs(f'{T}/r')
extra = sorted(set(packages))
subprocess.run(['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', 'src/main/AndroidManifest.xml',
                '-I', FRAMEWORK, '-S', f'{T}/res'] + [a for d in res_dirs for a in ('-S', d)] +
               ['-F', f'{T}/app.apk', '-m', '-J', f'{T}/r', '--custom-package', extra[0],
                '--extra-packages', ':'.join(extra[1:])], check=True)
subprocess.run(['javac', '-nowarn', '-d', f'{T}/classes'] + glob.glob(f'{T}/r/**/R.java', recursive=True), check=True)

# 6. Robolectric's binary resource mode reads this from the test classpath.
os.makedirs(f'{T}/test-config/com/android/tools', exist_ok=True)
os.makedirs(f'{T}/assets', exist_ok=True)
top = os.getcwd()
open(f'{T}/test-config/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={top}/src/main/AndroidManifest.xml\n'
    f'android_resource_apk={top}/{T}/app.apk\n'
    f'android_merged_assets={top}/{T}/assets\n'
    'android_custom_package=com.in96.games\n')
