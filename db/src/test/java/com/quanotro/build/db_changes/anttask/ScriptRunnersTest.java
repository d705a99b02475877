/*
 * Runs the script-runner tasks through Ant against temporary script folders, feeding console
 * answers as stdin. Afterwards it queries cmx_ors1 and cmx_ors2 for the tables, views and
 * functions that the scripts created. The run helper replaces each @ in a task fragment with the
 * temporary root, so the dir and tmpdir attributes point at the folders that the script helper
 * wrote. Several tests check that the log never shows the username/password pair. The prompting
 * tests answer one round of questions, then yes for another target or no to stop.
 */
package com.quanotro.build.db_changes.anttask;

import static com.quanotro.build.db_changes.anttask.LocalDatabase.execute;
import static com.quanotro.build.db_changes.anttask.LocalDatabase.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;

import org.apache.tools.ant.BuildException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanotro.build.anttask.AntBuild;
import com.quanotro.build.encryption.anttask.Encrypt;

/**
 * The script runners through Ant, with stubs/bin on PATH, against the local PostgreSQL.
 */
public class ScriptRunnersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the parent folders first, because paths such as scripts/a.sql start below the
	 * temporary root.
	 */
	private File script(String path, String text) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String run(String task, String stdin) throws IOException {
		// Every @ is replaced, so task text must not use @ for anything else.
		return new AntBuild(tmp.getRoot(), AntBuild.DB, task.replace("@", tmp.getRoot() + "/")).run(stdin);
	}

	@Test
	public void runSqlcmdRunsEachScriptInNameOrderWithItsVariables() throws Exception {
		// $(parameter1) and $(parameter2) come from param1 and param2, and $(collation_name) and
		// $(db) from collation_name and DB; parameter5 is never set.
		script("scripts/a.sql", "drop table if exists rs_$(parameter1);\nGO\ncreate table rs_$(parameter1) (v varchar(40))\nGO\n"
				+ "insert into rs_$(parameter1) values ('$(parameter2)'), ('$(collation_name)'), ('$(parameter5)')\nGO\n");
		script("scripts/b.sql", "drop table if exists rs_other;\ncreate table rs_other as select '$(db)' as v;\n");
		// skip.txt does not match includes and x_excluded.sql matches excludes; running
		// x_excluded.sql would fail on its missing table.
		script("scripts/skip.txt", "not sql");
		script("scripts/x_excluded.sql", "select * from no_such_table;\n");
		script("scripts/c1.sql", "drop table if exists rs_order;\ncreate table rs_order (id serial, n int);\n");
		// c1 must run before c2 to c6 so that rs_order exists, so the id column records the name
		// order.
		for (int i = 2; i <= 6; i++)
			script("scripts/c" + i + ".sql", "insert into rs_order (n) values (" + i + ");\n");
		run("<db_changes.RunSQLCMD dir='@scripts' server='localhost' port='5432' DB='cmx_ors1' user_name='quanotro' "
				+ "user_password='quanotro' collation_name='C' param1='t1' param2='two' includes='*.sql' excludes='x_*'/>", "");
		// Sorted by v: the unset parameter5 reaches the script as the text null, which sorts
		// between C and two.
		assertEquals(Arrays.asList("C", "null", "two"), query("cmx_ors1", "select v from rs_t1 order by v"));
		assertEquals(Arrays.asList("cmx_ors1"), query("cmx_ors1", "select v from rs_other"));
		assertEquals(Arrays.asList("2", "3", "4", "5", "6"), query("cmx_ors1", "select n from rs_order order by id"));
	}

	@Test
	public void runSqlcmdFailsOnAFailingScriptOrAMissingDir() throws IOException {
		script("bad/a.sql", "select * from no_such_table;\n");
		String task = "<db_changes.RunSQLCMD dir='@%s' server='localhost' DB='cmx_ors1' user_name='quanotro' user_password='quanotro' includes='*.sql'/>";
		try {
			run(String.format(task, "bad"), "");
			fail("a failing script passed");
		} catch (BuildException e) {
			// A script that fails in the external command is reported with a message starting
			// Launched command.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Launched command"));
		}
		try {
			run(String.format(task, "none"), "");
			fail("a missing dir passed");
		} catch (BuildException e) {
			// A dir that does not exist fails with a message giving its absolute path.
			assertEquals(new File(tmp.getRoot(), "none").getAbsolutePath() + " does not exist.", e.getMessage());
		}
	}

	@Test
	public void updateMasterDatabaseRunsTheSortedScriptsOnEachServer() throws Exception {
		// Written before 01_create.sql, so only sorting, not creation order, can make the create
		// run first.
		script("db/mssql/Master/02_fill.sql", "insert into um_t values ('$(db)')\nGO\n");
		script("db/mssql/Master/01_create.sql", "drop table if exists um_t\nGO\ncreate table um_t (v varchar(40))\nGO\n");
		script("db/oracle/Master/01_create.sql", "drop table if exists um_o;\ncreate table um_o as select 'oracle' as v;\n/\nexit;\n");
		// The comma lists pair up by position: the first server, port, database and credentials
		// target cmx_ors1, the second target cmx_ors2. The oracle run uses tnsname and reads the
		// oracle folder of the same dir.
		String out = run("<db_changes.UpdateMasterDatabase type='mssql' dir='@db' server='localhost,localhost' port='5432,5432' database='cmx_ors1,cmx_ors2' "
				+ "username='quanotro,quanotro' password='quanotro,quanotro' includes='*.sql'/>"
				+ "<db_changes.UpdateMasterDatabase type='oracle' dir='@db' tnsname='cmx_ors2' username='quanotro' password='quanotro' includes='*.sql'/>", "");
		// The username/password pair must not be logged.
		assertFalse(out, out.contains("quanotro/quanotro"));
		assertEquals(Arrays.asList("cmx_ors1"), query("cmx_ors1", "select v from um_t"));
		assertEquals(Arrays.asList("cmx_ors2"), query("cmx_ors2", "select v from um_t"));
		assertEquals(Arrays.asList("oracle"), query("cmx_ors2", "select v from um_o"));
		// Each script run leaves a .log file beside the script.
		assertTrue(new File(tmp.getRoot(), "db/mssql/Master/02_fill.sql.log").isFile());
	}

	@Test
	public void updateOrsDatabaseAsksForTheDatabasesUntilNo() throws Exception {
		// Both tables are dropped first, so the create succeeds on a rerun.
		execute("cmx_ors1", "drop table if exists uo_t");
		execute("cmx_ors2", "drop table if exists uo_t");
		script("db/mssql/ORS/01_create.sql", "create table uo_t as select '$(db)' as v\nGO\n");
		// Round one answers server, database, port, username and password, then yes. Round two
		// gives no port answer, and no ends the loop.
		String out = run("<db_changes.UpdateOrsDatabase type='mssql' dir='@db' includes='*.sql'/>",
				"localhost\ncmx_ors1\n5432\nquanotro\nquanotro\nyes\nlocalhost\ncmx_ors2\nquanotro\nquanotro\nno\n");
		// The log names the ORS type of the run.
		assertTrue(out, out.contains("cmxType : ORS"));
		assertEquals(Arrays.asList("cmx_ors1"), query("cmx_ors1", "select v from uo_t"));
		assertEquals(Arrays.asList("cmx_ors2"), query("cmx_ors2", "select v from uo_t"));
	}

	@Test
	public void installViewsRunsTheOracleViewsWithExitAppended() throws Exception {
		script("views/oracle/v1.sql", "create or replace view iv_v1 as select 42 as answer;");
		run("<views.InstallViews type='oracle' dir='@views' tmpdir='@tmp' tnsname='cmx_ors1,cmx_ors2' "
				+ "username='quanotro,quanotro' password='quanotro,quanotro' includes='*.sql'/>", "");
		assertEquals(Arrays.asList("42"), query("cmx_ors1", "select answer from iv_v1"));
		assertEquals(Arrays.asList("42"), query("cmx_ors2", "select answer from iv_v1"));
		// The copy under tmp/_views has exit; as its third line, added after the script text.
		assertEquals("exit;", Files.readAllLines(new File(tmp.getRoot(), "tmp/_views/v1.sql").toPath()).get(2));
	}

	@Test
	public void installViewsAsksForTheUnsetValuesOfEachRound() throws Exception {
		script("views/oracle/v2.sql", "create or replace view iv_v2 as select 43 as answer;");
		// With no tnsname, username or password set, each round asks for all three, then yes or no
		// for another.
		String out = run("<views.InstallViews type='oracle' dir='@views' tmpdir='@tmp' includes='*.sql'/>",
				"cmx_ors1\nquanotro\nquanotro\nyes\ncmx_ors2\nquanotro\nquanotro\nno\n");
		assertEquals(Arrays.asList("43"), query("cmx_ors1", "select answer from iv_v2"));
		assertEquals(Arrays.asList("43"), query("cmx_ors2", "select answer from iv_v2"));
		assertFalse(out, out.contains("quanotro/quanotro"));
	}

	@Test
	public void installStoredProceduresAsksForEachOracleTarget() throws Exception {
		execute("cmx_ors1", "drop function if exists sp_sub(int, int)");
		execute("cmx_ors2", "drop function if exists sp_sub(int, int)");
		// The / line ends the function body for the runner.
		script("procs/oracle/p_sub.sql", "create or replace function sp_sub(a int, b int) returns int as 'select a - b' language sql;\n/\n");
		String out = run("<stored_procs.InstallStoredProcedures type='oracle' dir='@procs' tmpdir='@tmp' includes='*.sql'/>",
				"cmx_ors1\nquanotro\nquanotro\nyes\ncmx_ors2\nquanotro\nquanotro\nno\n");
		assertEquals(Collections.singletonList("1"), query("cmx_ors1", "select sp_sub(3, 2)"));
		assertEquals(Collections.singletonList("1"), query("cmx_ors2", "select sp_sub(3, 2)"));
		assertFalse(out, out.contains("quanotro/quanotro"));
	}

	@Test
	public void installStoredProceduresDecryptsForOsqlAndRunsPlainScriptsForSqlplus() throws Exception {
		File plain = script("src/p_add.sql", "create or replace function sp_add(a int, b int) returns int as 'select a + b' language sql\nGO\n");
		new File(tmp.getRoot(), "procs/mssql").mkdirs();
		// The .plb file holds the encrypted script, which the SQL2000 run has to decrypt before
		// running it.
		new Encrypt().encrypt(plain, new File(tmp.getRoot(), "procs/mssql/p_add.plb"));
		// &1 is replaced by cmdarg, which names the function sp_mul.
		script("procs/oracle/p_mul.sql", "create or replace function sp_&1(a int, b int) returns int as 'select a * b' language sql;\n/\n");
		run("<stored_procs.InstallStoredProcedures type='SQL2000' dir='@procs' tmpdir='@tmp' server='localhost' database='cmx_ors1' "
				+ "username='quanotro' password='quanotro' includes='*.plb'/>"
				+ "<stored_procs.InstallStoredProcedures type='oracle' dir='@procs' tmpdir='@tmp' tnsname='cmx_ors1' "
				+ "username='quanotro' password='quanotro' cmdarg='mul' includes='*.sql'/>", "");
		// sp_add(2, 3) returns 5 only if the decrypted script ran.
		assertEquals(Collections.singletonList("5"), query("cmx_ors1", "select sp_add(2, 3)"));
		assertEquals(Collections.singletonList("6"), query("cmx_ors1", "select sp_mul(2, 3)"));
	}
}
