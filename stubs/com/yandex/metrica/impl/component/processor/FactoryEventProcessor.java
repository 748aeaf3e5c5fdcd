/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl.component.processor;

import com.yandex.metrica.impl.CounterEvent;

public class FactoryEventProcessor implements EventProcessor {
    private final HandlerFactory factory;

    public FactoryEventProcessor(HandlerFactory factory) {
        this.factory = factory;
    }

    @Override
    public void process(CounterEvent event) {
        factory.component.handleSessionEvent(event);
    }
}
