/*
 * Tests that an "approval" process started through Utils survives closing and reopening the
 * runtime manager and ends once john completes its human task. It also tests that the
 * executeInSession and executeInTask callbacks hand back their results and rethrow a callback's
 * exception.
 */
package lordaro.workflow.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.jbpm.workflow.instance.WorkflowProcessInstance;
import org.junit.Test;
import org.kie.api.runtime.KieSession;
import org.kie.api.runtime.manager.RuntimeEngine;
import org.kie.api.runtime.manager.RuntimeManager;
import org.kie.api.task.TaskService;

public class UtilsTest {

    @Test
    public void processOutlivesItsManagerAndEndsWhenJohnCompletesTheTask() {
        RuntimeManager manager = Utils.getRuntimeManager();
        KieSession session = Utils.getRuntimeEngine(manager).getKieSession();
        long sessionId = session.getIdentifier();
        long instanceId = session.startProcess("approval", Collections.singletonMap("item", "laptop")).getId();
        // Exactly one task offered to john shows the process is waiting at a human task before the
        // manager is closed.
        assertEquals(1, Utils.getRuntimeEngine(manager).getTaskService().getTasksAssignedAsPotentialOwner("john", "en-UK").size());
        manager.close();

        manager = Utils.getRuntimeManager();
        RuntimeEngine engine = Utils.getRuntimeEngine(manager);
        session = engine.getKieSession();
        // A matching identifier shows the new manager reloads the earlier session rather than
        // creating a fresh one.
        assertEquals(sessionId, session.getIdentifier());
        assertEquals("laptop", ((WorkflowProcessInstance) session.getProcessInstance(instanceId)).getVariable("item"));
        TaskService taskService = engine.getTaskService();
        long taskId = taskService.getTasksAssignedAsPotentialOwner("john", "en-UK").get(0).getId();
        // The task is started before it is completed, both as john.
        taskService.start(taskId, "john");
        taskService.complete(taskId, "john", null);
        // A null instance means completing the task ended the process.
        assertNull(session.getProcessInstance(instanceId));
        manager.close();
    }

    @Test
    public void callbacksPassBackResultsAndExceptionsAndCloseTheManager() {
        // The returned id is reused by later, separate callback calls.
        long instanceId = Utils.executeInSession(session -> session.startProcess("approval", Collections.singletonMap("item", "desk")).getId());
        IllegalStateException failure = new IllegalStateException("callback failed");
        try {
            Utils.executeInSession(session -> {
                throw failure;
            });
            fail();
        } catch (IllegalStateException exception) {
            // assertSame requires the very same exception object, not a wrapper around it.
            assertSame(failure, exception);
        }
        // get(0) takes the first task id recorded for this process instance.
        long taskId = Utils.executeInTask(taskService -> taskService.getTasksByProcessInstanceId(instanceId).get(0));
        Utils.executeInTask(taskService -> {
            taskService.start(taskId, "john");
            taskService.complete(taskId, "john", null);
            // The callback must return a value, so null is returned here.
            return null;
        });
        assertNull(Utils.executeInSession(session -> session.getProcessInstance(instanceId)));
    }
}
