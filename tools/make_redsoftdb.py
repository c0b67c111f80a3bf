#!/usr/bin/env python3
"""Makes src/main/assets/REDSOFTDB, the empty database DBHelper copies on first use: the tables of
DBHelper.createDBWithSQLScripts plus what its version-11 upgrade adds and the script lacks (onUpgrade never runs on the
copy: SQLiteOpenHelper sees user_version 0 and calls the empty onCreate). Run from the project root."""
import re, sqlite3, os

src = open('src/main/java/com/ralnovel/util/DBHelper.java').read()

def statements(body):
    out = []
    for call in re.findall(r'execSQL\((String\.format\(.*?\)|"[^"]*")\);', body, re.S):
        parts = re.findall(r'"((?:[^"\\]|\\.)*)"', call)
        if not call.startswith('String.format'):
            out.append(parts[0])
            continue
        args = iter(parts[1:])
        out.append(re.sub(r'%([sS])', lambda m: next(args) if m.group(1) == 's' else next(args).upper(), parts[0]))
    return out

create = statements(src[src.index('private void createDBWithSQLScripts'):src.index('private void copyDataBase')])
upgrade = statements(src[src.index('if(oldVersion <11)'):src.index('private static SQLiteDatabase getDatabase')])
path = 'src/main/assets/REDSOFTDB'
if os.path.exists(path):
    os.remove(path)
db = sqlite3.connect(path)
for s in create:
    db.execute(s)
for s in upgrade:
    m = re.match(r'ALTER TABLE (\w+) ADD (\w+)', s)
    if m and m.group(2).lower() in [r[1].lower() for r in db.execute('PRAGMA table_info(%s)' % m.group(1))]:
        continue
    db.execute(s)
db.execute('PRAGMA user_version = 0')
db.commit()
db.close()
