package flow

interface EventListener
