package com.alrarix.tools.ide.emf.edit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.junit.jupiter.api.Test;

class NotificationBrokerTest {

    @Test
    void deliversFilteredNotificationsOfTheTreeWhileRegistered() {
        EClass root = EcoreFactory.eINSTANCE.createEClass();
        EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
        root.getEAnnotations().add(annotation);
        List<String> seen = new ArrayList<>();

        NotificationBroker broker = NotificationBroker.on(root);
        assertSame(broker, NotificationBroker.on(root));
        NotificationBroker.Registration reg = broker
                .register(n -> seen.add("annotation"), EcorePackage.Literals.EANNOTATION)
                .add(n -> seen.add("name"), EcorePackage.Literals.ENAMED_ELEMENT__NAME);
        NotificationBroker.on(annotation).register(n -> seen.add("sub-tree")).register();

        root.setName("unregistered");
        reg.register();
        root.setName("a");
        annotation.setSource("b");
        EAnnotation added = EcoreFactory.eINSTANCE.createEAnnotation();
        root.getEAnnotations().add(added);
        added.setSource("c");
        reg.unregister();
        root.setName("d");
        assertEquals(List.of("name", "annotation", "sub-tree", "annotation"), seen);
    }
}
