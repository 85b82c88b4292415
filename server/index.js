// Parse server for the app's cloud backend: PostgreSQL, files on disk under server/files.
process.chdir(__dirname);
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const all = { '*': true };
const clp = { find: all, count: all, get: all, create: all, update: all, delete: all };
const T = { S: 'String', N: 'Number', F: 'File' };
const def = (className, spec) => ({ className, classLevelPermissions: clp,
  fields: Object.fromEntries(spec.split(' ').map(s => [s.slice(2), { type: T[s[0]] }])) });
const defs = [
  def('_User', 'S:pname N:level N:avatar N:dia N:appeal N:coins S:device_type N:ads N:frd N:skip_rank S:udid F:map N:dtime'),
  def('Follow', 'S:follower_id S:target_id'),
  def('TourReq', 'S:src_user S:tgt_user N:end_date S:name N:avatar N:lvl N:status'),
  def('Tips', 'S:src_user S:tgt_user S:name N:avatar N:x_pos N:y_pos'),
  def('rewards', 'S:user_id S:reward_id S:type N:value N:remove_ad N:retrieved F:map'),
];
// PostgreSQL puts a missing value first in a descending sort: coins start at 0 (users made before are set to 0 after
// the migration), so the rankings list players by coins.
defs[0].fields.coins.defaultValue = 0;
const appId = 'HappyHotelAppId';
ParseServer.startApp({
  appId,
  clientKey: 'HappyHotelClientKey',
  masterKey: 'HappyHotelMasterKey',
  serverURL: 'http://localhost:1337/parse',
  port: 1337,
  mountPath: '/parse',
  databaseURI: process.env.DATABASE_URI || 'postgres://happyhotel:happyhotel@localhost:5432/happyhotel',
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true },
  enableAnonymousUsers: true,
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  schema: { lockSchemas: false, strict: false, definitions: defs, afterMigration: async () => {
    const db = require('parse-server/lib/Config').get(appId).database, s = await db.loadSchema({ clearCache: true });
    for (const d of defs) await s.updateClass(d.className, {}, { ...clp, addField: all }, {}, db);
    await db.update('_User', { coins: { $exists: false } }, { coins: 0 }, { many: true });
  } },
}).catch(e => { console.error(e); process.exit(1); });
