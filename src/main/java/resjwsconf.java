import java.util.ListResourceBundle;

/**
 * Texts of the Web Start configuration dialog (jwsconfdialog), base bundle for every locale.
 */
public class resjwsconf extends ListResourceBundle
{
	public Object[][] getContents ()
	{
		return( contents );
	}

	static final Object[][] contents =
	{
			{ "JWSCDLGTITLE",   	"Web Start Configuration" },
			{ "WEBSERVERURL",   	"Web server URL" },
			{ "DESCRIPTION",   		"Enter the URL of the web server that serves the client," },
			{ "DESCRIPTION2",   	"then press OK to write JWTSC.jnlp and JWT.jnlp." },
			{ "WEBSERVERLABEL", 	"Web server:" },
			{ "BTNOK", 				"OK" },
	};
}
