#!/usr/bin/env bash
# Checks the resources against the code, after `mvn compile` has made R: every R.<type>.<name> of
# the app named in src/main/java is in R.java, and every name that a file using kotlinx synthetic
# views uses bare (not declared, imported, a keyword or an inherited Activity member) is a view id
# of the layout it imports. A name the file also declares somewhere is left to the Kotlin compiler.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 - <<'EOF'
import glob, re, sys
r = open('target/generated-sources/r/com/priderel/vws/R.java').read()
have = {t: set(re.findall(r'int(?:\[\])? (\w+)', body))
        for t, body in re.findall(r'\n    public static final class (\w+) \{(.*?)\n    \}', r, re.S)}
files = glob.glob('src/main/java/**/*.*', recursive=True)
skip = set(re.findall(r'^import (\w+)\.', ''.join(open(f).read() for f in files), re.M)) | set(
    'as break class companion else enum false for fun if in inner internal it lateinit null or out '
    'override package private public return super this true val var vararg when while '
    'application applicationContext contentResolver intent menuInflater packageManager resources '
    'supportActionBar supportFragmentManager window'.split())
bad = []
for f in files:
    src = open(f).read()
    for t, n in re.findall(r'(?<![\w.])(?:com\.priderel\.vws\.)?R\.(\w+)\.(\w+)', src):
        if n not in have.get(t, ()):
            bad.append(f'{f}: R.{t}.{n}')
    m = re.search(r'import kotlinx\.android\.synthetic\.main\.(\w+)\.\*', src)
    if not m:
        continue
    ids = set(re.findall(r'android:id="@\+id/(\w+)"', open(f'src/main/res/layout/{m[1]}.xml').read()))
    code = re.sub(r'//[^\n]*|/\*.*?\*/|"(?:\\.|[^"\\\n])*"|^import [^\n]*$', ' ',
                  re.sub(r'\$\{[^{}]*\}', '', src), flags=re.S | re.M)
    declared = {n for group in re.findall(r'\b(?:val|var|fun)\s+(\w+)|\bfor\s*\(\s*(\w+)|(\w+)\s*:\s*[\w<(]', code)
                for n in group}
    for params in re.findall(r'\{([\w\s,]*)->', code):
        declared |= set(re.findall(r'\w+', params))
    used = set(re.findall(r'(?<![\w.@$])([a-z_]\w*)\b(?!\s*(?:[({<]|=[^=]))', code))
    bad += [f'{f}: {n} is not a view of layout {m[1]}' for n in used - declared - skip - ids]
print('\n'.join(sorted(set(bad))) or 'resources: OK')
sys.exit(1 if bad else 0)
EOF
