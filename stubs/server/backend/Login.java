package backend;

import static backend.BackEnd.*;

import java.util.Map;

/** Login: login.php. */
class Login {
	static void register() {
		page("app/login.php", f -> {
			Map<String, Object> s = row("SELECT s.id, s.staff_empid, s.staff_name, s.clientpwd, s.phone, s.dept,"
					+ " d.deptname, s.company_id, c.company_name, s.permissions, s.img"
					+ " FROM staff s JOIN dept d ON d.id = s.dept JOIN company c ON c.id = s.company_id"
					+ " WHERE s.phone = ? AND s.clientpwd = ?", f.get("username"), f.get("pwd"));
			if (s == null)
				return json(obj("success", "0", "msg", "帐号或密码错误"));
			update("UPDATE staff SET push_userid = ?, push_channelid = ? WHERE id = ?",
					f.getOrDefault("userid", ""), f.getOrDefault("channelid", ""), s.get("id"));
			for (Map.Entry<String, Object> e : s.entrySet())
				e.setValue(String.valueOf(e.getValue()));
			return json(obj("success", "1", "staff", s));
		});
	}
}
