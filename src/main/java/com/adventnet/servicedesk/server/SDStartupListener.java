package com.adventnet.servicedesk.server;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.io.FileUtils;

/**
 * Prepares the server home (with the analytics templates) and the database when the web
 * application starts, has the analytics recorder told of each row the data access writes, then
 * starts the task engine, which runs the schedules that are due; stops the engine when the
 * application stops.
 */
public class SDStartupListener implements ServletContextListener {
    private static final Logger LOGGER = Logger.getLogger(SDStartupListener.class.getName());

    @Override
    public void contextInitialized(ServletContextEvent event) {
        String home = ServiceDeskUtil.getInstance().getServerHomeDir();
        new File(home, "lib").mkdirs();
        new File(home, "licenses" + File.separator + "expiredlicense").mkdirs();
        File zreports = new File(home, "zreports");
        if (!zreports.exists()) {
            // The analytics integration's templates and upload settings; reference is the template
            // a help desk's folder is rebuilt from.
            try {
                FileUtils.copyDirectory(new File(SDStartupListener.class.getResource("/zreports").toURI()), zreports);
                FileUtils.copyDirectory(new File(zreports, "template"), new File(zreports, "reference"));
            } catch (Exception e) {
                throw new IllegalStateException("The analytics templates could not be copied", e);
            }
        }
        try (Connection conn = DBUtilities.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
            rs.next();
            if (rs.getInt(1) == 0) {
                LOGGER.info("New database: creating the schema and the seed data");
                stmt.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
                stmt.execute("RUNSCRIPT FROM 'classpath:/seed.sql'");
            }
        } catch (Exception e) {
            throw new IllegalStateException("The database could not be prepared", e);
        }
        DataAccess.addChangeListener((dataObject, row, operation) -> DataRecorder.getInstance().recordModifiedZRData(dataObject, row,
                operation == ActionInfo.DELETE ? ZRMEHandlerConstant.OPERATION_DELETE : ZRMEHandlerConstant.OPERATION_UPDATE));
        ResourcesUtil.getInstance().getTaskEngine().start();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        ResourcesUtil.getInstance().getTaskEngine().stop();
    }
}
